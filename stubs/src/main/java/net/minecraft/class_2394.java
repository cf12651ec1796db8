// Stand-in for Minecraft 1.20.1's ParticleEffect (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2394 {
    /** getType */
    class_2396<?> method_10295();

    /** asString */
    String method_10293();
}
