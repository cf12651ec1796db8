/*
 * Mixin accessor that returns the target's statMap object itself, so edits to it change the stored
 * stat values.
 */
package com.example.returnbydeath.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_3445;
import net.minecraft.class_3469;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3469.class)
public interface StatHandlerAccessor {
    @Accessor("statMap")
    Object2IntMap<class_3445<?>> rollbackResurgence$getStatMap();
}
