// Stand-in for Minecraft 1.20.1's NbtIntArray (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the game's int array tag, which is a list of int tags, this is no List: no per-element
 * get, set or add.
 */
public class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) {
        this.value = value;
    }

    /** getIntArray: the array itself */
    public int[] method_10588() {
        return value;
    }

    @Override
    public byte method_10711() {
        return INT_ARRAY_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2495(value.clone());
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.length);
        for (int element : value) {
            output.writeInt(element);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2495 array && Arrays.equals(array.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "[I;" + Arrays.toString(value).replace("[", "").replace("]", "").replace(" ", "") + "]";
    }
}
