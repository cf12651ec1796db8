// Stand-in for Minecraft 1.20.1's EntityTrackingListener (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5629 {
    /** sendPacket */
    void method_14364(class_2596<?> packet);
}
