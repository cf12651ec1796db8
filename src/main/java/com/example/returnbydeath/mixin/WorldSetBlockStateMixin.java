package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class WorldSetBlockStateMixin {
    /**
     * Runs at head, so the block is recorded before it changes. The shorter setBlockState forms
     * all end here. Only server worlds are recorded.
     */
    @Inject(method = "setBlockState(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;II)Z", at = @At("HEAD"))
    private void rollbackResurgence$recordBlockBeforeChange(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth,
            CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof class_3218 world) {
            ReturnByDeathMod.getSnapshotManager().onBeforeBlockChange(world, pos);
        }
    }
}
