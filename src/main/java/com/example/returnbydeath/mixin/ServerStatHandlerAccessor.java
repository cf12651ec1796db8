/*
 * Mixin invoker that calls the target's asString method and returns its string.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_3442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3442.class)
public interface ServerStatHandlerAccessor {
    @Invoker("asString")
    String rollbackResurgence$asString();
}
