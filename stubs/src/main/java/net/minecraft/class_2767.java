// Stand-in for Minecraft 1.20.1's PlaySoundS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2767 implements class_2596<class_2602> {
    private final class_6880<class_3414> field_12661;
    private final double x;
    private final double y;
    private final double z;

    public class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z, float volume, float pitch, long seed) {
        this.field_12661 = sound;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11146(this);
    }

    /** getSound */
    public class_6880<class_3414> method_11894() {
        return field_12661;
    }
}
