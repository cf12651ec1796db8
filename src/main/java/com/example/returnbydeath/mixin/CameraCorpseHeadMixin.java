/*
 * Hooks the client camera so that a corpse head pose can take over the view. After the camera's
 * own update has placed it, the camera itself and the frame's tick delta are handed to
 * ReturnByDeathClient.applyCorpseHeadCamera, which decides the final pose.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public class CameraCorpseHeadMixin {
    /**
     * Runs after the camera has placed itself, so the corpse head pose overrides that placement.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void returnByDeath$followCorpseHead(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
            float tickDelta, CallbackInfo ci) {
        // The double cast lets the mixin hand over the camera it is merged into.
        ReturnByDeathClient.applyCorpseHeadCamera((class_4184) (Object) this, tickDelta);
    }
}
