/*
 * Hooks the start of the stack's finishUsing on the server. One matching item unlocks the player's
 * area rollback for good, and another adds one use through the same manager.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackFinishUsingMixin {
    @Inject(method = "finishUsing", at = @At("HEAD"))
    private void returnByDeath$unlockAlAreaRollback(class_1937 world, class_1309 user, CallbackInfoReturnable<class_1799> cir) {
        // Skips client worlds and any user that is not a class_3222, so the manager is only
        // changed server-side and for players.
        if (world.method_8608() || !(user instanceof class_3222 player)) {
            return;
        }

        // At HEAD the body of finishUsing has not yet run, so the stack still holds the item being
        // used when it is checked.
        class_1799 stack = (class_1799) (Object) this;
        // The branches are exclusive: a stack matching the first item never also adds a use.
        if (stack.method_31574(class_1802.field_8367)) {
            ReturnByDeathMod.getAlAreaRollbackManager().unlockPermanent(player);
        } else if (stack.method_31574(class_1802.field_8463)) {
            ReturnByDeathMod.getAlAreaRollbackManager().addUse(player);
        }
    }
}
