/*
 * Hooks the server world's addEntity so that each entity the call reports as added reaches the
 * snapshot manager's onEntitySpawned, together with the world it entered.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class ServerWorldAddEntityMixin {
    /**
     * Runs at return, so only an entity the world really added is recorded as spawned.
     */
    @Inject(method = "addEntity", at = @At("RETURN"))
    private void rollbackResurgence$recordSpawnedEntity(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            // The mixin instance is the world itself at run time, and the cast goes through Object
            // because the mixin class does not extend class_3218.
            ReturnByDeathMod.getSnapshotManager().onEntitySpawned((class_3218) (Object) this, entity);
        }
    }
}
