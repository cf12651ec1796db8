/*
 * Mixin accessor that reads the target screen's private integer x and y fields.
 */
package com.example.returnbydeath.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface HandledScreenAccessor {
    @Accessor("x")
    int returnByDeath$getX();

    @Accessor("y")
    int returnByDeath$getY();
}
