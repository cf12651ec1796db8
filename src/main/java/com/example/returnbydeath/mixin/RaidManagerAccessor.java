package com.example.returnbydeath.mixin;

import java.util.Map;

import net.minecraft.class_3765;
import net.minecraft.class_3767;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3767.class)
public interface RaidManagerAccessor {
    /**
     * Returns the live raids map by raid id, so edits change the manager's raids.
     */
    @Accessor("raids")
    Map<Integer, class_3765> rollbackResurgence$getRaids();

    @Accessor("nextAvailableId")
    void rollbackResurgence$setNextAvailableId(int nextAvailableId);

    @Accessor("currentTime")
    void rollbackResurgence$setCurrentTime(int currentTime);
}
