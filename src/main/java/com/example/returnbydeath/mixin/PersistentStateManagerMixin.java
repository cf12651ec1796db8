/*
 * Tells the snapshot manager about each persistent state the manager hands out or stores. Every
 * get or getOrCreate passes on the id's read function, and every set passes on the state itself.
 * Together with the manager's accessor, this lets a rollback find a state by world and id and
 * rebuild it from NBT.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_26;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_26.class)
public abstract class PersistentStateManagerMixin {
    /**
     * Remembers how each id's state is read, so a rollback can rebuild the state from NBT.
     */
    @Inject(method = "getOrCreate", at = @At("HEAD"))
    private void rollbackResurgence$rememberFactoryOnGetOrCreate(Function<class_2487, ? extends class_18> readFunction,
            Supplier<? extends class_18> supplier, String id, CallbackInfoReturnable<class_18> cir) {
        // Runs on every getOrCreate, hit or miss, so the read function is known even for a state
        // that was already loaded. The supplier for new states is not passed on.
        ReturnByDeathMod.getSnapshotManager().onPersistentStateFactoryUsed((class_26) (Object) this, id, readFunction);
    }

    /**
     * A plain get offers the same read function, so ids that are only ever read are remembered
     * too.
     */
    @Inject(method = "get", at = @At("HEAD"))
    private void rollbackResurgence$rememberFactoryOnGet(Function<class_2487, ? extends class_18> readFunction, String id,
            CallbackInfoReturnable<class_18> cir) {
        ReturnByDeathMod.getSnapshotManager().onPersistentStateFactoryUsed((class_26) (Object) this, id, readFunction);
    }

    /**
     * Runs at head; the hook only caches which world and id the state belongs to.
     */
    @Inject(method = "set", at = @At("HEAD"))
    private void rollbackResurgence$rememberStateOnSet(String id, class_18 state, CallbackInfo ci) {
        // Gets the manager and id alongside the state, so a later dirty mark on that state can be
        // traced back to its world and id.
        ReturnByDeathMod.getSnapshotManager().onPersistentStateSet((class_26) (Object) this, id, state);
    }
}
