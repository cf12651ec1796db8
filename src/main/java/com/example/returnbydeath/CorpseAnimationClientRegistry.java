/*
 * Client-side lookup from corpse animation ids to animations, filled through register and read
 * through getOrFallback.
 */
package com.example.returnbydeath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7184;

@Environment(EnvType.CLIENT)
public final class CorpseAnimationClientRegistry {
    private static final Map<String, class_7184> ANIMATIONS = new ConcurrentHashMap<>();

    private CorpseAnimationClientRegistry() {
    }

    public static void register(String id, class_7184 animation) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Corpse animation id cannot be blank");
        }
        if (animation == null) {
            throw new IllegalArgumentException("Corpse animation cannot be null");
        }
        // Registering an id that is already present replaces the earlier animation.
        ANIMATIONS.put(id, animation);
    }

    /**
     * An unknown id falls back first to whatever is registered under the GENERAL_UNARMED_FRONT id,
     * then to PlayerBodyModdedEntityAnimation.GENERAL_UNARMED_DEATH_FRONTAL. A null id throws from
     * ConcurrentHashMap.get.
     */
    public static class_7184 getOrFallback(String id) {
        class_7184 animation = ANIMATIONS.get(id);
        if (animation != null) {
            return animation;
        }
        return ANIMATIONS.getOrDefault(
            CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT.id(),
            PlayerBodyModdedEntityAnimation.GENERAL_UNARMED_DEATH_FRONTAL
        );
    }
}
