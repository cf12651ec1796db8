// Stand-in for Minecraft 1.20.1's NbtLongArray (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the game's long array tag, which is a list of long tags, this is no List: no per-element
 * get, set or add.
 */
public class class_2501 implements class_2520 {
    private final long[] value;

    public class_2501(long[] value) {
        this.value = value;
    }

    /** getLongArray: the array itself */
    public long[] method_10615() {
        return value;
    }

    @Override
    public byte method_10711() {
        return LONG_ARRAY_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2501(value.clone());
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.length);
        for (long element : value) {
            output.writeLong(element);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2501 array && Arrays.equals(array.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "[L;" + Arrays.toString(value).replace("[", "").replace("]", "").replace(" ", "") + "]";
    }
}
