/*
 * Client-only hook that draws the rollback flash through ReturnByDeathClient.renderRollbackFlash
 * at the end of the target's render.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public class InGameHudFlashMixin {
    /**
     * RETURN injects before every return in render, so the flash also draws when render exits
     * early, and it draws after whatever render has drawn.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void returnByDeath$renderRollbackFlashAboveChat(class_332 context, int currentTick, int mouseX, int mouseY,
            CallbackInfo ci) {
        ReturnByDeathClient.renderRollbackFlash(context);
    }
}
