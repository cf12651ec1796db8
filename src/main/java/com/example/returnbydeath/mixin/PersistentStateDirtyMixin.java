package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_18;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_18.class)
public abstract class PersistentStateDirtyMixin {
    /**
     * A state is marked dirty as it changes (markDirty calls this too), so recording here catches it
     * before the change is saved. Only a change to dirty is recorded; clearing the flag after a save
     * is not a change.
     */
    @Inject(method = "setDirty", at = @At("HEAD"))
    private void rollbackResurgence$recordBeforeSetDirty(boolean dirty, CallbackInfo ci) {
        if (dirty) {
            ReturnByDeathMod.getSnapshotManager().onBeforePersistentStateDirty((class_18) (Object) this);
        }
    }
}
