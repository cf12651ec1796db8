package com.example.returnbydeath.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1297.class)
public interface EntityRemovedAccessor {
    /**
     * Clears the entity's removal reason, so a removed entity can be added to a world again.
     */
    @Invoker("unsetRemoved")
    void rollbackResurgence$unsetRemoved();
}
