// Stand-in for Minecraft 1.20.1's EntityStatusEffectS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2783 implements class_2596<class_2602> {
    public class_2783(int entityId, class_1293 effect) {
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11084(this);
    }
}
