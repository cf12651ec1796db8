/*
 * Adds the mod's stress gauge and sanity row to the in-game HUD. They are drawn each time the
 * status bars are, right after them and with the same draw context.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class InGameHudStatusBarsMixin {
    /**
     * Drawn after the status bars, so the stress gauge and sanity row appear whenever they do.
     */
    @Inject(method = "renderStatusBars", at = @At("TAIL"))
    private void returnByDeath$renderStressAndSanity(class_332 context, CallbackInfo ci) {
        // The client instance's tick delta goes to the stress gauge so it can be drawn between
        // ticks. Stress is drawn before sanity, so sanity lands on top where the two overlap.
        ReturnByDeathClient.renderStressHud(context, class_310.method_1551().method_1488());
        ReturnByDeathClient.renderSanityHud(context);
    }
}
