/*
 * Names a corpse animation by a non-blank id and clamps its duration to at least one tick, so 0 or
 * -5 become 1.
 */
package com.example.returnbydeath.api;

public record CorpseAnimationDefinition(String id, int durationTicks) {
    public CorpseAnimationDefinition {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Corpse animation id cannot be blank");
        }
        durationTicks = Math.max(1, durationTicks);
    }
}
