package com.example.returnbydeath.mixin;

import net.minecraft.class_5568;
import net.minecraft.class_5571;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_5579.class)
public interface ServerEntityManagerAccessor<T extends class_5568> {
    /**
     * The storage the manager loads and saves entity chunks through.
     */
    @Accessor("dataAccess")
    class_5571<T> rollbackResurgence$getDataAccess();

    /**
     * Runs the manager's private step that takes in entity chunks whose loading has finished.
     */
    @Invoker("loadChunks")
    void rollbackResurgence$loadChunks();
}
