// Stand-in for Minecraft 1.20.1's NbtByteArray (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return BYTE_ARRAY_TYPE;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2479(value.clone());
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.length);
        for (byte element : value) {
            output.writeByte(element);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2479 array && Arrays.equals(array.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Bytes 1 and 2 print as [B;1,2] here, while the game's SNBT text puts a B after each
        // byte: [B;1B,2B].
        return "[B;" + Arrays.toString(value).replace("[", "").replace("]", "").replace(" ", "") + "]";
    }
}
