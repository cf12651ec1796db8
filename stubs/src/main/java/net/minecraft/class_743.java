// Stand-in for Minecraft 1.20.1's KeyboardInput (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_743 extends class_744 {
    private final class_315 field_3902;

    public class_743(class_315 settings) {
        this.field_3902 = settings;
    }

    private static float method_40218(boolean positive, boolean negative) {
        if (positive == negative) {
            return 0.0F;
        }
        return positive ? 1.0F : -1.0F;
    }

    @Override
    public void method_3129(boolean slowDown, float slowDownFactor) {
        this.field_3910 = field_3902.field_1894.method_1434();
        this.field_3909 = field_3902.field_1881.method_1434();
        this.field_3908 = field_3902.field_1913.method_1434();
        this.field_3906 = field_3902.field_1849.method_1434();
        this.field_3905 = method_40218(field_3910, field_3909);
        this.field_3907 = method_40218(field_3908, field_3906);
        this.field_3904 = field_3902.field_1903.method_1434();
        this.field_3903 = field_3902.field_1832.method_1434();
        if (slowDown) {
            this.field_3907 *= slowDownFactor;
            this.field_3905 *= slowDownFactor;
        }
    }
}
