// Stand-in for Minecraft 1.20.1's EntitySpawnS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;

public class class_2604 implements class_2596<class_2602> {
    private final int field_11953;
    private final UUID field_11952;
    private final class_1299<?> field_11955;
    private final double field_11948;
    private final double field_11946;
    private final double field_11956;
    private final double velocityX;
    private final double velocityY;
    private final double velocityZ;
    private final float pitch;
    private final float yaw;
    private final int field_11954;

    public class_2604(class_1297 entity) {
        this(entity, 0);
    }

    public class_2604(class_1297 entity, int entityData) {
        this.field_11953 = entity.method_5628();
        this.field_11952 = entity.method_5667();
        this.field_11955 = entity.method_5864();
        this.field_11948 = entity.method_23317();
        this.field_11946 = entity.method_23318();
        this.field_11956 = entity.method_23321();
        this.velocityX = entity.method_18798().field_1352;
        this.velocityY = entity.method_18798().field_1351;
        this.velocityZ = entity.method_18798().field_1350;
        this.pitch = entity.method_36455();
        this.yaw = entity.method_36454();
        this.field_11954 = entityData;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11112(this);
    }

    /** getId */
    public int method_11167() {
        return field_11953;
    }

    /** getUuid */
    public UUID method_11164() {
        return field_11952;
    }

    /** getEntityType */
    public class_1299<?> method_11169() {
        return field_11955;
    }

    /** getX */
    public double method_11175() {
        return field_11948;
    }

    /** getY */
    public double method_11174() {
        return field_11946;
    }

    /** getZ */
    public double method_11176() {
        return field_11956;
    }

    /** getVelocityX */
    public double method_11170() {
        return velocityX;
    }

    /** getVelocityY */
    public double method_11172() {
        return velocityY;
    }

    /** getVelocityZ */
    public double method_11173() {
        return velocityZ;
    }

    /** getPitch */
    public float method_11171() {
        return pitch;
    }

    /** getYaw */
    public float method_11168() {
        return yaw;
    }

    /** getEntityData */
    public int method_11166() {
        return field_11954;
    }
}
