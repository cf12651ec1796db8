// Stand-in for Minecraft 1.20.1's EntitySpawnS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2604 implements class_2596<class_2602> {
    private final float pitch;
    private final float yaw;

    public class_2604(class_1297 entity) {
        this(entity, 0);
    }

    public class_2604(class_1297 entity, int entityData) {
        this.pitch = entity.method_36455();
        this.yaw = entity.method_36454();
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11112(this);
    }
}
