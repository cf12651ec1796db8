/*
 * Records a lootable container's contents just before any slot changes, so the snapshot manager
 * holds the state from before the edit. Setting a stack and both ways of removing one all lead to
 * the same hook, which is given the container as an inventory.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2621;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2621.class)
public abstract class LootableContainerInventoryMixin {
    /**
     * Both run at head, so the container's contents are recorded before a stack changes. The
     * hook itself skips containers outside server worlds.
     */
    @Inject(method = "setStack", at = @At("HEAD"))
    private void rollbackResurgence$recordBeforeSetStack(int slot, class_1799 stack, CallbackInfo ci) {
        // The slot and the new stack are not passed on: the hook records the whole container, not
        // the one slot.
        ReturnByDeathMod.getSnapshotManager().onBeforeInventoryNbtChange((class_1263) (Object) this);
    }

    /**
     * One handler serves both removeStack overloads, by slot and count and by slot alone. It
     * declares only the callback, since neither overload's arguments are used.
     */
    @Inject(method = {"removeStack(II)Lnet/minecraft/item/ItemStack;", "removeStack(I)Lnet/minecraft/item/ItemStack;"}, at = @At("HEAD"))
    private void rollbackResurgence$recordBeforeRemoveStack(CallbackInfoReturnable<class_1799> cir) {
        ReturnByDeathMod.getSnapshotManager().onBeforeInventoryNbtChange((class_1263) (Object) this);
    }
}
