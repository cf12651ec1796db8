// Stand-in for Minecraft 1.20.1's NbtShort (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    /** of */
    public static class_2516 method_23254(short value) {
        // Always a new object, unlike the game's of, which returns cached instances for -128 to
        // 1024.
        return new class_2516(value);
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public byte method_10711() {
        return class_2520.SHORT_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public String method_10714() {
        return value + "s";
    }
}
