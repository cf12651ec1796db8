package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionAffectWorldMixin {
    @Shadow
    @Final
    private class_1937 field_9187;

    /**
     * Runs at head, so the affected blocks are recorded before the explosion removes them. Only
     * explosions in server worlds are recorded.
     */
    @Inject(method = "affectWorld", at = @At("HEAD"))
    private void rollbackResurgence$recordBlocksBeforeExplosion(boolean particles, CallbackInfo ci) {
        if (this.field_9187 instanceof class_3218 world) {
            ReturnByDeathMod.getSnapshotManager().onBeforeExplosionBlocks(world, ((class_1927) (Object) this).method_8346());
        }
    }
}
