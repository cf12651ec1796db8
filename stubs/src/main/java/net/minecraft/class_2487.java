// Stand-in for Minecraft 1.20.1's NbtCompound (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    /**
     * Keys stay in insertion order, so write, getKeys, copy and toString follow the order of the
     * puts; the game's NbtCompound keeps a HashMap, whose order is not set.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    @Override
    public byte method_10711() {
        return COMPOUND_TYPE;
    }

    /** copy */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.method_10707()));
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().method_10711());
            output.writeUTF(entry.getKey());
            entry.getValue().method_10713(output);
        }
        output.writeByte(END_TYPE);
    }

    /** getKeys */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    /** isEmpty */
    public boolean method_33133() {
        return entries.isEmpty();
    }

    /** put */
    public class_2520 method_10566(String key, class_2520 element) {
        if (element == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return entries.put(key, element);
    }

    /** get */
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    /** getType */
    public byte method_10540(String key) {
        class_2520 element = entries.get(key);
        return element == null ? END_TYPE : element.method_10711();
    }

    /** contains */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** contains(key, type): 99 matches any number */
    public boolean method_10573(String key, int type) {
        byte actual = method_10540(key);
        if (actual == type) {
            return true;
        }
        return type == NUMBER_TYPE && actual >= BYTE_TYPE && actual <= DOUBLE_TYPE;
    }

    /** remove */
    public void method_10551(String key) {
        entries.remove(key);
    }

    /** putByte */
    public void method_10567(String key, byte value) {
        entries.put(key, class_2481.method_23233(value));
    }

    /** putShort */
    public void method_10575(String key, short value) {
        entries.put(key, class_2516.method_23254(value));
    }

    /** putInt */
    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    /** putLong */
    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    /** putFloat */
    public void method_10548(String key, float value) {
        entries.put(key, class_2494.method_23244(value));
    }

    /** putDouble */
    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    /** putString */
    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    /** putBoolean */
    public void method_10556(String key, boolean value) {
        method_10567(key, (byte) (value ? 1 : 0));
    }

    /** putIntArray */
    public void method_10539(String key, int[] value) {
        entries.put(key, new class_2495(value));
    }

    /** putLongArray */
    public void method_10564(String key, long[] value) {
        entries.put(key, new class_2501(value));
    }

    /** putUuid: four ints, as the game stores them */
    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** containsUuid */
    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 array && array.method_10588().length == 4;
    }

    /** getUuid */
    public UUID method_25926(String key) {
        int[] ints = method_10561(key);
        if (ints.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length + ".");
        }
        long most = ((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL);
        long least = ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 number ? number : null;
    }

    /** getByte */
    public byte method_10571(String key) {
        class_2514 number = number(key);
        return number == null ? 0 : number.method_10698();
    }

    /** getShort */
    public short method_10568(String key) {
        class_2514 number = number(key);
        return number == null ? 0 : number.method_10696();
    }

    /** getInt */
    public int method_10550(String key) {
        class_2514 number = number(key);
        return number == null ? 0 : number.method_10701();
    }

    /** getLong */
    public long method_10537(String key) {
        class_2514 number = number(key);
        return number == null ? 0L : number.method_10699();
    }

    /** getFloat */
    public float method_10583(String key) {
        class_2514 number = number(key);
        return number == null ? 0.0F : number.method_10700();
    }

    /** getDouble */
    public double method_10574(String key) {
        class_2514 number = number(key);
        return number == null ? 0.0D : number.method_10697();
    }

    /** getBoolean */
    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    /** getString */
    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.method_10714() : "";
    }

    /** getIntArray */
    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 array ? array.method_10588() : new int[0];
    }

    /** getLongArray */
    public long[] method_10565(String key) {
        return entries.get(key) instanceof class_2501 array ? array.method_10615() : new long[0];
    }

    /** getCompound: an empty new compound when missing */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    /** getList: an empty new list when missing or of another element type */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == type)) {
            return list;
        }
        return new class_2499();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && compound.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        // The game's SNBT text sorts the keys before writing them; this stub writes them in
        // insertion order, so the same compound can print differently.
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (builder.length() > 1) {
                builder.append(',');
            }
            String key = entry.getKey();
            builder.append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.method_23256(key).toString());
            builder.append(':').append(entry.getValue());
        }
        return builder.append('}').toString();
    }
}
