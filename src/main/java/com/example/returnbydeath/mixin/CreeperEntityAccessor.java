/*
 * Exposes a creeper's two fuse counters, last and current fuse time, as a getter and setter pair
 * each, so other code can read and restore a creeper's fuse state.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1548;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1548.class)
public interface CreeperEntityAccessor {
    /**
     * The fuse counters, read and written directly without the creeper's own logic.
     */
    @Accessor("lastFuseTime")
    int rollbackResurgence$getLastFuseTime();

    @Accessor("lastFuseTime")
    void rollbackResurgence$setLastFuseTime(int lastFuseTime);

    @Accessor("currentFuseTime")
    int rollbackResurgence$getCurrentFuseTime();

    @Accessor("currentFuseTime")
    void rollbackResurgence$setCurrentFuseTime(int currentFuseTime);
}
