// Stand-in for Minecraft 1.20.1's ParticleTypes (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_2398 {
    /** HEART */
    public static final class_2400 field_11201 = new class_2400("heart");
    /** WITCH */
    public static final class_2400 field_11249 = new class_2400("witch");

    private class_2398() {
    }
}
