package com.example.returnbydeath.mixin;

import net.minecraft.class_1311;
import net.minecraft.class_1923;
import net.minecraft.class_1948;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1948.class_5262.class)
public interface SpawnHelperInfoAccessor {
    /**
     * Exposes the spawn info's private cap check for a group in a chunk.
     */
    @Invoker("isBelowCap")
    boolean rollbackResurgence$isBelowCap(class_1311 group, class_1923 chunkPos);
}
