package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1588.class)
public abstract class HostileEntitySpawnDarkMixin {
    /**
     * Near a witch fragrance bearer in daylight the spot counts as dark enough, so hostiles can
     * spawn there; everywhere else the game's own light check decides.
     */
    @Inject(method = "isSpawnDark", at = @At("HEAD"), cancellable = true)
    private static void rollbackResurgence$allowWitchFragranceDaylightSpawn(class_5425 world, class_2338 pos, class_5819 random,
            CallbackInfoReturnable<Boolean> cir) {
        if (ReturnByDeathMod.getSnapshotManager().shouldAllowWitchFragranceDaylightHostileSpawn(world, pos)) {
            cir.setReturnValue(true);
        }
    }
}
