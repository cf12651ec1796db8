/*
 * Freezes player movement on the client. After the keyboard input has been read each tick, the
 * input is cleared whenever ReturnByDeathClient reports input frozen, so the keys pressed that
 * tick have no effect.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public class KeyboardInputFreezeMixin {
    /**
     * Runs after the keys are read, so a frozen input ends the tick with no movement.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void returnByDeath$clearFrozenMovement(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        // The frozen state is checked every tick. Once it ends, the next tick's input passes
        // through unchanged.
        if (ReturnByDeathClient.isInputFrozen()) {
            // The cast hands this input object to the clearing helper.
            ReturnByDeathClient.clearMovementInput((class_744) (Object) this);
        }
    }
}
