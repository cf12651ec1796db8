/*
 * Client-only facade that passes an animation id and its class_7184 animation on to
 * CorpseAnimationClientRegistry. The @Environment(CLIENT) mark lets Fabric strip the class from
 * dedicated servers.
 */
package com.example.returnbydeath.api;

import com.example.returnbydeath.CorpseAnimationClientRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7184;

@Environment(EnvType.CLIENT)
public final class ReturnByDeathCorpseAnimationClientApi {
    private ReturnByDeathCorpseAnimationClientApi() {
    }

    public static void registerAnimation(String id, class_7184 animation) {
        CorpseAnimationClientRegistry.register(id, animation);
    }
}
