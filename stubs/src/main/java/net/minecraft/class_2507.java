// Stand-in for Minecraft 1.20.1's NbtIo (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a root compound written as type byte, empty name, payload; gzip'd in the compressed form. */
public final class class_2507 {
    private class_2507() {
    }

    /** readCompressed */
    public static class_2487 method_30613(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return method_10629(input);
        }
    }

    /** readCompressed */
    public static class_2487 method_10629(InputStream stream) throws IOException {
        // The game closes this stream after reading; here it stays open, so the caller has to
        // close it.
        DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        return method_10627(input);
    }

    /** writeCompressed */
    public static void method_30614(class_2487 compound, File file) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) {
            method_10634(compound, output);
        }
    }

    /** writeCompressed */
    public static void method_10634(class_2487 compound, OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        method_10628(compound, output);
        output.flush();
        output.close();
    }

    /** write */
    public static void method_10628(class_2487 compound, DataOutput output) throws IOException {
        output.writeByte(compound.method_10711());
        output.writeUTF("");
        compound.method_10713(output);
    }

    /** read */
    public static class_2487 method_10627(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != class_2520.COMPOUND_TYPE) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (class_2487) readPayload(type, input, 0);
    }

    static class_2520 readPayload(byte type, DataInput input, int depth) throws IOException {
        // The game throws a RuntimeException here, not an IOException.
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case class_2520.BYTE_TYPE:
                return class_2481.method_23233(input.readByte());
            case class_2520.SHORT_TYPE:
                return class_2516.method_23254(input.readShort());
            case class_2520.INT_TYPE:
                return class_2497.method_23247(input.readInt());
            case class_2520.LONG_TYPE:
                return class_2503.method_23251(input.readLong());
            case class_2520.FLOAT_TYPE:
                return class_2494.method_23244(input.readFloat());
            case class_2520.DOUBLE_TYPE:
                return class_2489.method_23241(input.readDouble());
            case class_2520.BYTE_ARRAY_TYPE: {
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                return new class_2479(bytes);
            }
            case class_2520.STRING_TYPE:
                return class_2519.method_23256(input.readUTF());
            case class_2520.LIST_TYPE: {
                // An empty list read here keeps END as its held type, while the game keeps the
                // type byte read; a non-empty list with END type fails below as Unknown NBT type
                // 0, where the game throws Missing type on ListTag.
                byte held = input.readByte();
                int size = input.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(held, input, depth + 1));
                }
                return list;
            }
            case class_2520.COMPOUND_TYPE: {
                class_2487 compound = new class_2487();
                byte entryType;
                while ((entryType = input.readByte()) != class_2520.END_TYPE) {
                    String key = input.readUTF();
                    compound.method_10566(key, readPayload(entryType, input, depth + 1));
                }
                return compound;
            }
            case class_2520.INT_ARRAY_TYPE: {
                int[] ints = new int[input.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = input.readInt();
                }
                return new class_2495(ints);
            }
            case class_2520.LONG_ARRAY_TYPE: {
                long[] longs = new long[input.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = input.readLong();
                }
                return new class_2501(longs);
            }
            default:
                throw new IOException("Unknown NBT type " + type);
        }
    }
}
