// Stand-in for Minecraft 1.20.1's Weight (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_6007 {
    private final int value;

    private class_6007(int value) {
        this.value = value;
    }

    /** of */
    public static class_6007 method_34977(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Weight should be >= 0");
        }
        return new class_6007(value);
    }

    /** getValue */
    public int method_34976() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
