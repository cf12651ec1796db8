// Stand-in for Minecraft 1.20.1's NbtByte (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    /** of */
    public static class_2481 method_23233(byte value) {
        // Each call makes a new object, where the game returns one cached instance per byte value,
        // so == between two equal bytes holds there and fails here.
        return new class_2481(value);
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public byte method_10711() {
        return class_2520.BYTE_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public String method_10714() {
        return value + "b";
    }
}
