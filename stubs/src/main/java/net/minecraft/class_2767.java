// Stand-in for Minecraft 1.20.1's PlaySoundS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2767 implements class_2596<class_2602> {
    private final class_6880<class_3414> field_12661;
    private final class_3419 field_12660;
    private final double x;
    private final double y;
    private final double z;
    private final float field_12656;
    private final float field_12662;
    private final long field_38820;

    public class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z, float volume, float pitch, long seed) {
        this.field_12661 = sound;
        this.field_12660 = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.field_12656 = volume;
        this.field_12662 = pitch;
        this.field_38820 = seed;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11146(this);
    }

    /** getSound */
    public class_6880<class_3414> method_11894() {
        return field_12661;
    }

    /** getCategory */
    public class_3419 method_11888() {
        return field_12660;
    }

    /** getX */
    public double method_11890() {
        return x;
    }

    /** getY */
    public double method_11889() {
        return y;
    }

    /** getZ */
    public double method_11893() {
        return z;
    }

    /** getVolume */
    public float method_11891() {
        return field_12656;
    }

    /** getPitch */
    public float method_11892() {
        return field_12662;
    }
}
