// Stand-in for Minecraft 1.20.1's EntityDimensions (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_4048 {
    public final float field_18067;
    public final float field_18068;

    public class_4048(float width, float height, boolean fixed) {
        this.field_18067 = width;
        this.field_18068 = height;
    }

    /** changing */
    public static class_4048 method_18384(float width, float height) {
        return new class_4048(width, height, false);
    }

    /** getBoxAt: the box standing centred on x, z with its bottom at y */
    public class_238 method_30231(double x, double y, double z) {
        double half = field_18067 / 2.0F;
        return new class_238(x - half, y, z - half, x + half, y + field_18068, z + half);
    }
}
