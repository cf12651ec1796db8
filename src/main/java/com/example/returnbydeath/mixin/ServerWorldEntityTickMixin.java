/*
 * Runs before each entity tick in the target world. The snapshot manager may freeze the entity,
 * which cancels that tick; otherwise the manager is told before the tick can change the entity's
 * data.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldEntityTickMixin {
    @Inject(method = "tickEntity", at = @At("HEAD"), cancellable = true)
    private void rollbackResurgence$captureBeforeEntityTick(class_1297 entity, CallbackInfo ci) {
        // A frozen entity skips the whole tick and never reaches the capture call below.
        if (ReturnByDeathMod.getSnapshotManager().shouldFreezeEntityForRollback(entity)) {
            ci.cancel();
            return;
        }
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange(entity);
    }
}
