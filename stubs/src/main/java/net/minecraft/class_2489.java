// Stand-in for Minecraft 1.20.1's NbtDouble (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    /** of */
    public static class_2489 method_23241(double value) {
        // Always a new object, unlike the game's of, which returns one shared instance for 0.0.
        return new class_2489(value);
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public byte method_10711() {
        return class_2520.DOUBLE_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public String method_10714() {
        return value + "d";
    }
}
