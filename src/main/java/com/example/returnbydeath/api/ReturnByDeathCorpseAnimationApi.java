/*
 * Public static facade in which each method passes its arguments unchanged to
 * CorpseAnimationSelector or CorpseAnimationDefinitions. Ordering by priority, duplicate ids and
 * what reloadConfig resets are all decided in those classes, not here.
 */
package com.example.returnbydeath.api;

import com.example.returnbydeath.CorpseAnimationDefinitions;
import com.example.returnbydeath.CorpseAnimationSelector;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

public final class ReturnByDeathCorpseAnimationApi {
    private ReturnByDeathCorpseAnimationApi() {
    }

    public static void registerRule(String id, int priority, CorpseAnimationRule rule) {
        CorpseAnimationSelector.registerRule(id, priority, rule);
    }

    public static CorpseAnimationDefinition registerAnimation(String id, int durationTicks) {
        return CorpseAnimationDefinitions.register(id, durationTicks);
    }

    public static CorpseAnimationDefinition selectAnimation(class_3222 victim, class_1282 source) {
        return CorpseAnimationSelector.select(victim, source);
    }

    public static void reloadConfig() {
        CorpseAnimationSelector.reloadConfig();
    }
}
