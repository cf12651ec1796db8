/*
 * Holds corpse animation definitions, each an id with a duration in ticks, in a concurrent map
 * keyed by id. The nine built-in definitions are registered as the class initializes, and more can
 * be added through register. Lookups go through get, which returns null for unknown ids, or
 * getOrDefault, which falls back to GENERAL_UNARMED_FRONT.
 */
package com.example.returnbydeath;

import com.example.returnbydeath.api.CorpseAnimationDefinition;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CorpseAnimationDefinitions {
    /**
     * This must stay declared above the constants: static initializers run top to bottom, and
     * register would hit a null map if DEFINITIONS were initialized after them.
     */
    private static final Map<String, CorpseAnimationDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    public static final String GENERAL_UNARMED_FRONT_ID = "general_unarmed_front";
    public static final String GENERAL_UNARMED_BACK_ID = "general_unarmed_back";
    public static final String SWORD_FRONT_ID = "sword_front";
    public static final String SWORD_BACK_ID = "sword_back";
    public static final String AXE_FRONT_ID = "axe_front";
    public static final String AXE_BACK_ID = "axe_back";
    public static final String TRIDENT_THROWING_FRONT_ID = "trident_throwing_front";
    public static final String TRIDENT_THROWING_BACK_ID = "trident_throwing_back";
    public static final String COME_DOWN_ID = "come_down";

    public static final CorpseAnimationDefinition GENERAL_UNARMED_FRONT = register(GENERAL_UNARMED_FRONT_ID, 25);
    public static final CorpseAnimationDefinition GENERAL_UNARMED_BACK = register(GENERAL_UNARMED_BACK_ID, 20);
    public static final CorpseAnimationDefinition SWORD_FRONT = register(SWORD_FRONT_ID, 26);
    public static final CorpseAnimationDefinition SWORD_BACK = register(SWORD_BACK_ID, 26);
    public static final CorpseAnimationDefinition AXE_FRONT = register(AXE_FRONT_ID, 16);
    public static final CorpseAnimationDefinition AXE_BACK = register(AXE_BACK_ID, 16);
    public static final CorpseAnimationDefinition TRIDENT_THROWING_FRONT = register(TRIDENT_THROWING_FRONT_ID, 10);
    public static final CorpseAnimationDefinition TRIDENT_THROWING_BACK = register(TRIDENT_THROWING_BACK_ID, 13);
    public static final CorpseAnimationDefinition COME_DOWN = register(COME_DOWN_ID, 13);

    private CorpseAnimationDefinitions() {
    }

    /**
     * Registering an id already present replaces the map entry. The public constants keep the
     * definition they were first given, so the getOrDefault fallback is unaffected.
     */
    public static CorpseAnimationDefinition register(String id, int durationTicks) {
        CorpseAnimationDefinition definition = new CorpseAnimationDefinition(id, durationTicks);
        DEFINITIONS.put(definition.id(), definition);
        return definition;
    }

    /**
     * Both a null id and an unregistered id yield GENERAL_UNARMED_FRONT, so this never returns
     * null.
     */
    public static CorpseAnimationDefinition getOrDefault(String id) {
        if (id == null) {
            return GENERAL_UNARMED_FRONT;
        }
        CorpseAnimationDefinition definition = get(id);
        return definition == null ? GENERAL_UNARMED_FRONT : definition;
    }

    public static CorpseAnimationDefinition get(String id) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return id == null ? null : DEFINITIONS.get(id);
    }

    /**
     * This is a live view, so definitions registered later appear in it, in no guaranteed order.
     */
    public static Collection<CorpseAnimationDefinition> values() {
        return DEFINITIONS.values();
    }
}
