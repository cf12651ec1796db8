// Stand-in for Minecraft 1.20.1's PacketByteBuf (not the real game): plain, runs the mod's code.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** A netty buffer (every ByteBuf call goes to the wrapped one) with the game's var ints. */
public class class_2540 extends ByteBuf {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    /** writeVarInt */
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << position++ * 7;
            if (position > 5) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return parent.alloc();
    }

    @Override
    public int arrayOffset() {
        return parent.arrayOffset();
    }

    @Override
    public byte[] array() {
        return parent.array();
    }

    @Override
    public ByteBuf asReadOnly() {
        return parent.asReadOnly();
    }

    @Override
    public int bytesBefore(byte arg0) {
        return parent.bytesBefore(arg0);
    }

    @Override
    public int bytesBefore(int arg0, byte arg1) {
        return parent.bytesBefore(arg0, arg1);
    }

    @Override
    public int bytesBefore(int arg0, int arg1, byte arg2) {
        return parent.bytesBefore(arg0, arg1, arg2);
    }

    @Override
    public int capacity() {
        return parent.capacity();
    }

    @Override
    public ByteBuf capacity(int arg0) {
        parent.capacity(arg0);
        return this;
    }

    @Override
    public ByteBuf clear() {
        parent.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf arg0) {
        return parent.compareTo(arg0);
    }

    @Override
    public ByteBuf copy() {
        return parent.copy();
    }

    @Override
    public ByteBuf copy(int arg0, int arg1) {
        return parent.copy(arg0, arg1);
    }

    @Override
    public ByteBuf discardReadBytes() {
        parent.discardReadBytes();
        return this;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        parent.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return parent.duplicate();
    }

    @Override
    public int ensureWritable(int arg0, boolean arg1) {
        return parent.ensureWritable(arg0, arg1);
    }

    @Override
    public ByteBuf ensureWritable(int arg0) {
        parent.ensureWritable(arg0);
        return this;
    }

    @Override
    public boolean equals(java.lang.Object arg0) {
        return parent.equals(arg0);
    }

    @Override
    public int forEachByteDesc(int arg0, int arg1, io.netty.util.ByteProcessor arg2) {
        return parent.forEachByteDesc(arg0, arg1, arg2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor arg0) {
        return parent.forEachByteDesc(arg0);
    }

    @Override
    public int forEachByte(int arg0, int arg1, io.netty.util.ByteProcessor arg2) {
        return parent.forEachByte(arg0, arg1, arg2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor arg0) {
        return parent.forEachByte(arg0);
    }

    @Override
    public boolean getBoolean(int arg0) {
        return parent.getBoolean(arg0);
    }

    @Override
    public int getBytes(int arg0, java.nio.channels.FileChannel arg1, long arg2, int arg3) throws java.io.IOException {
        return parent.getBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int getBytes(int arg0, java.nio.channels.GatheringByteChannel arg1, int arg2) throws java.io.IOException {
        return parent.getBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf getBytes(int arg0, byte[] arg1) {
        parent.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        parent.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1) {
        parent.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1, int arg2) {
        parent.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        parent.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, java.io.OutputStream arg1, int arg2) throws java.io.IOException {
        parent.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf getBytes(int arg0, java.nio.ByteBuffer arg1) {
        parent.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public byte getByte(int arg0) {
        return parent.getByte(arg0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int arg0, int arg1, java.nio.charset.Charset arg2) {
        return parent.getCharSequence(arg0, arg1, arg2);
    }

    @Override
    public char getChar(int arg0) {
        return parent.getChar(arg0);
    }

    @Override
    public double getDouble(int arg0) {
        return parent.getDouble(arg0);
    }

    @Override
    public float getFloat(int arg0) {
        return parent.getFloat(arg0);
    }

    @Override
    public int getIntLE(int arg0) {
        return parent.getIntLE(arg0);
    }

    @Override
    public int getInt(int arg0) {
        return parent.getInt(arg0);
    }

    @Override
    public long getLongLE(int arg0) {
        return parent.getLongLE(arg0);
    }

    @Override
    public long getLong(int arg0) {
        return parent.getLong(arg0);
    }

    @Override
    public int getMediumLE(int arg0) {
        return parent.getMediumLE(arg0);
    }

    @Override
    public int getMedium(int arg0) {
        return parent.getMedium(arg0);
    }

    @Override
    public short getShortLE(int arg0) {
        return parent.getShortLE(arg0);
    }

    @Override
    public short getShort(int arg0) {
        return parent.getShort(arg0);
    }

    @Override
    public short getUnsignedByte(int arg0) {
        return parent.getUnsignedByte(arg0);
    }

    @Override
    public long getUnsignedIntLE(int arg0) {
        return parent.getUnsignedIntLE(arg0);
    }

    @Override
    public long getUnsignedInt(int arg0) {
        return parent.getUnsignedInt(arg0);
    }

    @Override
    public int getUnsignedMediumLE(int arg0) {
        return parent.getUnsignedMediumLE(arg0);
    }

    @Override
    public int getUnsignedMedium(int arg0) {
        return parent.getUnsignedMedium(arg0);
    }

    @Override
    public int getUnsignedShortLE(int arg0) {
        return parent.getUnsignedShortLE(arg0);
    }

    @Override
    public int getUnsignedShort(int arg0) {
        return parent.getUnsignedShort(arg0);
    }

    @Override
    public boolean hasArray() {
        return parent.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return parent.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return parent.hashCode();
    }

    @Override
    public int indexOf(int arg0, int arg1, byte arg2) {
        return parent.indexOf(arg0, arg1, arg2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int arg0, int arg1) {
        return parent.internalNioBuffer(arg0, arg1);
    }

    @Override
    public boolean isDirect() {
        return parent.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return parent.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return parent.isReadable();
    }

    @Override
    public boolean isReadable(int arg0) {
        return parent.isReadable(arg0);
    }

    @Override
    public boolean isWritable() {
        return parent.isWritable();
    }

    @Override
    public boolean isWritable(int arg0) {
        return parent.isWritable(arg0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        parent.markReaderIndex();
        return this;
    }

    @Override
    public ByteBuf markWriterIndex() {
        parent.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return parent.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return parent.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return parent.memoryAddress();
    }

    @Override
    public int nioBufferCount() {
        return parent.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return parent.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int arg0, int arg1) {
        return parent.nioBuffers(arg0, arg1);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return parent.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int arg0, int arg1) {
        return parent.nioBuffer(arg0, arg1);
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder arg0) {
        return parent.order(arg0);
    }

    @Override
    public java.nio.ByteOrder order() {
        return parent.order();
    }

    @Override
    public boolean readBoolean() {
        return parent.readBoolean();
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel arg0, long arg1, int arg2) throws java.io.IOException {
        return parent.readBytes(arg0, arg1, arg2);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel arg0, int arg1) throws java.io.IOException {
        return parent.readBytes(arg0, arg1);
    }

    @Override
    public ByteBuf readBytes(byte[] arg0) {
        parent.readBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf readBytes(byte[] arg0, int arg1, int arg2) {
        parent.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf readBytes(int arg0) {
        return parent.readBytes(arg0);
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0) {
        parent.readBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0, int arg1) {
        parent.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0, int arg1, int arg2) {
        parent.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream arg0, int arg1) throws java.io.IOException {
        parent.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer arg0) {
        parent.readBytes(arg0);
        return this;
    }

    @Override
    public byte readByte() {
        return parent.readByte();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int arg0, java.nio.charset.Charset arg1) {
        return parent.readCharSequence(arg0, arg1);
    }

    @Override
    public char readChar() {
        return parent.readChar();
    }

    @Override
    public double readDouble() {
        return parent.readDouble();
    }

    @Override
    public float readFloat() {
        return parent.readFloat();
    }

    @Override
    public int readIntLE() {
        return parent.readIntLE();
    }

    @Override
    public int readInt() {
        return parent.readInt();
    }

    @Override
    public long readLongLE() {
        return parent.readLongLE();
    }

    @Override
    public long readLong() {
        return parent.readLong();
    }

    @Override
    public int readMediumLE() {
        return parent.readMediumLE();
    }

    @Override
    public int readMedium() {
        return parent.readMedium();
    }

    @Override
    public ByteBuf readRetainedSlice(int arg0) {
        return parent.readRetainedSlice(arg0);
    }

    @Override
    public short readShortLE() {
        return parent.readShortLE();
    }

    @Override
    public short readShort() {
        return parent.readShort();
    }

    @Override
    public ByteBuf readSlice(int arg0) {
        return parent.readSlice(arg0);
    }

    @Override
    public short readUnsignedByte() {
        return parent.readUnsignedByte();
    }

    @Override
    public long readUnsignedIntLE() {
        return parent.readUnsignedIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return parent.readUnsignedInt();
    }

    @Override
    public int readUnsignedMediumLE() {
        return parent.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return parent.readUnsignedMedium();
    }

    @Override
    public int readUnsignedShortLE() {
        return parent.readUnsignedShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return parent.readUnsignedShort();
    }

    @Override
    public int readableBytes() {
        return parent.readableBytes();
    }

    @Override
    public int readerIndex() {
        return parent.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int arg0) {
        parent.readerIndex(arg0);
        return this;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        parent.resetReaderIndex();
        return this;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        parent.resetWriterIndex();
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return parent.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return parent.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(int arg0, int arg1) {
        return parent.retainedSlice(arg0, arg1);
    }

    @Override
    public ByteBuf retain() {
        parent.retain();
        return this;
    }

    @Override
    public ByteBuf retain(int arg0) {
        parent.retain(arg0);
        return this;
    }

    @Override
    public ByteBuf setBoolean(int arg0, boolean arg1) {
        parent.setBoolean(arg0, arg1);
        return this;
    }

    @Override
    public int setBytes(int arg0, java.io.InputStream arg1, int arg2) throws java.io.IOException {
        return parent.setBytes(arg0, arg1, arg2);
    }

    @Override
    public int setBytes(int arg0, java.nio.channels.FileChannel arg1, long arg2, int arg3) throws java.io.IOException {
        return parent.setBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int setBytes(int arg0, java.nio.channels.ScatteringByteChannel arg1, int arg2) throws java.io.IOException {
        return parent.setBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf setBytes(int arg0, byte[] arg1) {
        parent.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        parent.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1) {
        parent.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1, int arg2) {
        parent.setBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        parent.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public ByteBuf setBytes(int arg0, java.nio.ByteBuffer arg1) {
        parent.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setByte(int arg0, int arg1) {
        parent.setByte(arg0, arg1);
        return this;
    }

    @Override
    public int setCharSequence(int arg0, java.lang.CharSequence arg1, java.nio.charset.Charset arg2) {
        return parent.setCharSequence(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf setChar(int arg0, int arg1) {
        parent.setChar(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setDouble(int arg0, double arg1) {
        parent.setDouble(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setFloat(int arg0, float arg1) {
        parent.setFloat(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setIndex(int arg0, int arg1) {
        parent.setIndex(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setIntLE(int arg0, int arg1) {
        parent.setIntLE(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setInt(int arg0, int arg1) {
        parent.setInt(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setLongLE(int arg0, long arg1) {
        parent.setLongLE(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setLong(int arg0, long arg1) {
        parent.setLong(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setMediumLE(int arg0, int arg1) {
        parent.setMediumLE(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setMedium(int arg0, int arg1) {
        parent.setMedium(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setShortLE(int arg0, int arg1) {
        parent.setShortLE(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setShort(int arg0, int arg1) {
        parent.setShort(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf setZero(int arg0, int arg1) {
        parent.setZero(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf skipBytes(int arg0) {
        parent.skipBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return parent.slice();
    }

    @Override
    public ByteBuf slice(int arg0, int arg1) {
        return parent.slice(arg0, arg1);
    }

    @Override
    public java.lang.String toString() {
        return parent.toString();
    }

    @Override
    public java.lang.String toString(int arg0, int arg1, java.nio.charset.Charset arg2) {
        return parent.toString(arg0, arg1, arg2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset arg0) {
        return parent.toString(arg0);
    }

    @Override
    public ByteBuf touch() {
        parent.touch();
        return this;
    }

    @Override
    public ByteBuf touch(java.lang.Object arg0) {
        parent.touch(arg0);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        return parent.unwrap();
    }

    @Override
    public int writableBytes() {
        return parent.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean arg0) {
        parent.writeBoolean(arg0);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream arg0, int arg1) throws java.io.IOException {
        return parent.writeBytes(arg0, arg1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel arg0, long arg1, int arg2) throws java.io.IOException {
        return parent.writeBytes(arg0, arg1, arg2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel arg0, int arg1) throws java.io.IOException {
        return parent.writeBytes(arg0, arg1);
    }

    @Override
    public ByteBuf writeBytes(byte[] arg0) {
        parent.writeBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] arg0, int arg1, int arg2) {
        parent.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0) {
        parent.writeBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0, int arg1) {
        parent.writeBytes(arg0, arg1);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0, int arg1, int arg2) {
        parent.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer arg0) {
        parent.writeBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf writeByte(int arg0) {
        parent.writeByte(arg0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence arg0, java.nio.charset.Charset arg1) {
        return parent.writeCharSequence(arg0, arg1);
    }

    @Override
    public ByteBuf writeChar(int arg0) {
        parent.writeChar(arg0);
        return this;
    }

    @Override
    public ByteBuf writeDouble(double arg0) {
        parent.writeDouble(arg0);
        return this;
    }

    @Override
    public ByteBuf writeFloat(float arg0) {
        parent.writeFloat(arg0);
        return this;
    }

    @Override
    public ByteBuf writeIntLE(int arg0) {
        parent.writeIntLE(arg0);
        return this;
    }

    @Override
    public ByteBuf writeInt(int arg0) {
        parent.writeInt(arg0);
        return this;
    }

    @Override
    public ByteBuf writeLongLE(long arg0) {
        parent.writeLongLE(arg0);
        return this;
    }

    @Override
    public ByteBuf writeLong(long arg0) {
        parent.writeLong(arg0);
        return this;
    }

    @Override
    public ByteBuf writeMediumLE(int arg0) {
        parent.writeMediumLE(arg0);
        return this;
    }

    @Override
    public ByteBuf writeMedium(int arg0) {
        parent.writeMedium(arg0);
        return this;
    }

    @Override
    public ByteBuf writeShortLE(int arg0) {
        parent.writeShortLE(arg0);
        return this;
    }

    @Override
    public ByteBuf writeShort(int arg0) {
        parent.writeShort(arg0);
        return this;
    }

    @Override
    public ByteBuf writeZero(int arg0) {
        parent.writeZero(arg0);
        return this;
    }

    @Override
    public int writerIndex() {
        return parent.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int arg0) {
        parent.writerIndex(arg0);
        return this;
    }

    @Override
    public int refCnt() {
        return parent.refCnt();
    }

    @Override
    public boolean release() {
        return parent.release();
    }

    @Override
    public boolean release(int decrement) {
        return parent.release(decrement);
    }
}
