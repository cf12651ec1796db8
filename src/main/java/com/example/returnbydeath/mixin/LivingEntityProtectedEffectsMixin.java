package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityProtectedEffectsMixin {
    /**
     * A protected effect is kept and the removal reports that nothing was removed.
     */
    @Inject(method = "removeStatusEffect", at = @At("HEAD"), cancellable = true)
    private void returnByDeath$keepProtectedEffect(class_1291 type, CallbackInfoReturnable<Boolean> cir) {
        if (returnByDeath$isProtected(type)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * When a protected effect is present, every other effect is removed one by one through
     * removeStatusEffect instead, and the result says whether any was removed. Otherwise, and
     * on the client, the game's own clear runs.
     */
    @Inject(method = "clearStatusEffects", at = @At("HEAD"), cancellable = true)
    private void returnByDeath$clearAllButProtectedEffects(CallbackInfoReturnable<Boolean> cir) {
        class_1309 entity = (class_1309) (Object) this;
        if (entity.method_37908().method_8608()) {
            return;
        }

        List<class_1291> types = new ArrayList<>();
        boolean protectedPresent = false;
        for (class_1293 effect : entity.method_6026()) {
            types.add(effect.method_5579());
            protectedPresent |= returnByDeath$isProtected(effect.method_5579());
        }
        if (!protectedPresent) {
            return;
        }

        boolean removed = false;
        for (class_1291 type : types) {
            if (!returnByDeath$isProtected(type)) {
                removed |= entity.method_6016(type);
            }
        }
        cir.setReturnValue(removed);
    }

    @Unique
    private static boolean returnByDeath$isProtected(class_1291 type) {
        return (type == ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT && !ReturnByDeathMod.canClearMentalBreakdown())
                || (type == ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT && !ReturnByDeathMod.canClearWitchFragrance());
    }
}
