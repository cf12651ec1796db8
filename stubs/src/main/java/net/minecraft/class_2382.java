// Stand-in for Minecraft 1.20.1's Vec3i (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
    private int x;
    private int y;
    private int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int method_10263() {
        return x;
    }

    /** getY */
    public int method_10264() {
        return y;
    }

    /** getZ */
    public int method_10260() {
        return z;
    }

    /** setX (mutable subclasses only) */
    protected class_2382 method_20787(int x) {
        this.x = x;
        return this;
    }

    /** setY */
    protected class_2382 method_10099(int y) {
        this.y = y;
        return this;
    }

    /** setZ */
    protected class_2382 method_20788(int z) {
        this.z = z;
        return this;
    }

    /** getSquaredDistance(Position): from the block's centre */
    public double method_19770(class_2374 pos) {
        double dx = x + 0.5D - pos.method_10216();
        double dy = y + 0.5D - pos.method_10214();
        double dz = z + 0.5D - pos.method_10215();
        return dx * dx + dy * dy + dz * dz;
    }

    /** isWithinDistance(Position, double) */
    public boolean method_19769(class_2374 pos, double distance) {
        return method_19770(pos) < distance * distance;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2382 vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(class_2382 other) {
        // Orders by y, then z, then x, as the game does, but this stub answers only -1, 0 or 1,
        // whereas the game returns the difference of the first unequal coordinates.
        if (y != other.y) {
            return Integer.compare(y, other.y);
        }
        return z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
