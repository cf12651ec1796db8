// Stand-in for Minecraft 1.20.1's PacketByteBuf (not the real game): plain, runs the mod's code.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * The game's packet buffer over a netty one, with only the calls made here: booleans, doubles, the game's var ints,
 * and what the networking stand-in needs to copy the readable bytes.
 */
public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    /** writeVarInt */
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            parent.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = parent.readByte();
            value |= (current & 127) << position++ * 7;
            if (position > 5) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    public ByteBuf writeBoolean(boolean value) {
        return parent.writeBoolean(value);
    }

    public boolean readBoolean() {
        return parent.readBoolean();
    }

    public ByteBuf writeDouble(double value) {
        return parent.writeDouble(value);
    }

    public double readDouble() {
        return parent.readDouble();
    }

    public int readableBytes() {
        return parent.readableBytes();
    }

    public int readerIndex() {
        return parent.readerIndex();
    }

    public ByteBuf getBytes(int index, byte[] destination) {
        return parent.getBytes(index, destination);
    }
}
