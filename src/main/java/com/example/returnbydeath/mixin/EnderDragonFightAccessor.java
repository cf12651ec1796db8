/*
 * Mixin accessor that writes the target's previouslyKilled, dragonKilled and doLegacyCheck flags,
 * its dragon UUID, exit portal position and dragon spawn state, and reads its gateways list.
 */
package com.example.returnbydeath.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2876;
import net.minecraft.class_2881;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2881.class)
public interface EnderDragonFightAccessor {
    @Accessor("previouslyKilled")
    void rollbackResurgence$setPreviouslyKilled(boolean previouslyKilled);

    @Accessor("dragonKilled")
    void rollbackResurgence$setDragonKilled(boolean dragonKilled);

    @Accessor("doLegacyCheck")
    void rollbackResurgence$setDoLegacyCheck(boolean doLegacyCheck);

    @Accessor("dragonUuid")
    void rollbackResurgence$setDragonUuid(UUID dragonUuid);

    @Accessor("exitPortalLocation")
    void rollbackResurgence$setExitPortalLocation(class_2338 exitPortalLocation);

    /**
     * Returns the list object itself, so adding, removing or clearing entries changes the target's
     * gateways directly.
     */
    @Accessor("gateways")
    ObjectArrayList<Integer> rollbackResurgence$getGateways();

    @Accessor("dragonSpawnState")
    void rollbackResurgence$setDragonSpawnState(class_2876 dragonSpawnState);
}
