// Stand-in for Minecraft 1.20.1's Window (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_1041 {
    /**
     * Fixed at construction here; the game's window updates the framebuffer size on resize.
     */
    private final int field_5181;
    private final int field_5196;
    private double field_5179;
    private int field_5180;
    private int field_5194;

    public class_1041(int framebufferWidth, int framebufferHeight, double scaleFactor) {
        this.field_5181 = framebufferWidth;
        this.field_5196 = framebufferHeight;
        method_15997(scaleFactor);
    }

    public void method_15997(double scaleFactor) {
        this.field_5179 = scaleFactor;
        int width = (int) (field_5181 / scaleFactor);
        int height = (int) (field_5196 / scaleFactor);
        this.field_5180 = field_5181 / scaleFactor > width ? width + 1 : width;
        this.field_5194 = field_5196 / scaleFactor > height ? height + 1 : height;
    }

    public int method_4489() {
        return field_5181;
    }

    public double method_4495() {
        return field_5179;
    }

    public int method_4486() {
        return field_5180;
    }

    public int method_4502() {
        return field_5194;
    }
}
