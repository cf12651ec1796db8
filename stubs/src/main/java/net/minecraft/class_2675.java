// Stand-in for Minecraft 1.20.1's ParticleS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Particles spawned for a player to see: which particle, how many, and of the place only the x that is read. */
public class class_2675 implements class_2596<class_2602> {
    private final class_2394 field_12259;
    private final double field_12258;
    private final int field_12253;

    public class_2675(class_2394 parameters, boolean longDistance, double x, double y, double z, float offsetX, float offsetY,
            float offsetZ, float speed, int count) {
        this.field_12259 = parameters;
        this.field_12258 = x;
        this.field_12253 = count;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11077(this);
    }

    /** getParameters */
    public class_2394 method_11551() {
        return field_12259;
    }

    /** getX */
    public double method_11544() {
        return field_12258;
    }

    /** getCount */
    public int method_11545() {
        return field_12253;
    }
}
