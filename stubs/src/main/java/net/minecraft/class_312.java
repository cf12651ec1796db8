// Stand-in for Minecraft 1.20.1's Mouse (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_312 {
    private double field_1795;
    private double field_1794;

    /** The cursor moved (what the window's cursor callback reports). */
    public void method_1600(long window, double x, double y) {
        this.field_1795 = x;
        this.field_1794 = y;
    }

    public double method_1603() {
        return field_1795;
    }

    public double method_1604() {
        return field_1794;
    }
}
