// Stand-in for Minecraft 1.20.1's Direction (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_2350 {
    /** DOWN */
    field_11033(0, -1, 0, "down"),
    /** UP */
    field_11036(0, 1, 0, "up"),
    /** NORTH */
    field_11043(0, 0, -1, "north"),
    /** SOUTH */
    field_11035(0, 0, 1, "south"),
    /** WEST */
    field_11039(-1, 0, 0, "west"),
    /** EAST */
    field_11034(1, 0, 0, "east");

    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;
    private final String name;

    class_2350(int offsetX, int offsetY, int offsetZ, String name) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.name = name;
    }

    /** getFacing: the direction closest to the vector. */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        double bestDot = -Double.MAX_VALUE;
        for (class_2350 direction : values()) {
            double dot = x * direction.offsetX + y * direction.offsetY + z * direction.offsetZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }
}
