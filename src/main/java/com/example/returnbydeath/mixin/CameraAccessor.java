/*
 * Mixin interface that lets outside code call the target's setPos and write its yaw and pitch
 * fields. It can also read the target's rotation quaternion and its horizontal, vertical and
 * diagonal plane vectors. The getters return the fields' own objects, so changing the returned
 * quaternion or vectors changes the target's state.
 */
package com.example.returnbydeath.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public interface CameraAccessor {
    @Invoker("setPos")
    void returnByDeath$setPos(class_243 pos);

    @Accessor("yaw")
    void returnByDeath$setYaw(float yaw);

    @Accessor("pitch")
    void returnByDeath$setPitch(float pitch);

    @Accessor("rotation")
    Quaternionf returnByDeath$getRotation();

    @Accessor("horizontalPlane")
    Vector3f returnByDeath$getHorizontalPlane();

    @Accessor("verticalPlane")
    Vector3f returnByDeath$getVerticalPlane();

    @Accessor("diagonalPlane")
    Vector3f returnByDeath$getDiagonalPlane();
}
