/*
 * Gives other code the server world's private entity manager, typed for class_1297 entities,
 * through a Mixin-generated getter with a prefixed name.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3218.class)
public interface ServerWorldEntityManagerAccessor {
    /**
     * The world's own entity manager.
     */
    @Accessor("entityManager")
    class_5579<class_1297> rollbackResurgence$getEntityManager();
}
