// Stand-in for Minecraft 1.20.1's NbtFloat (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2494 extends class_2514 {
    private final float value;

    private class_2494(float value) {
        this.value = value;
    }

    /** of */
    public static class_2494 method_23244(float value) {
        // Always a new object, unlike the game's of, which returns one shared instance for 0.0F.
        return new class_2494(value);
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public byte method_10711() {
        return class_2520.FLOAT_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public String method_10714() {
        return value + "f";
    }
}
