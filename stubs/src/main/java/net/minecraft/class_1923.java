// Stand-in for Minecraft 1.20.1's ChunkPos (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** toLong */
    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** getStartX */
    public int method_8326() {
        return field_9181 << 4;
    }

    /** getStartZ */
    public int method_8328() {
        return field_9180 << 4;
    }

    /** getEndX */
    public int method_8327() {
        return (field_9181 << 4) + 15;
    }

    /** getEndZ */
    public int method_8329() {
        return (field_9180 << 4) + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1923 pos && pos.field_9181 == field_9181 && pos.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return 1664525 * field_9181 + 1013904223 ^ 1664525 * (field_9180 ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
