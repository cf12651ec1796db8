/*
 * A single-method rule that picks an animation definition from a death context.
 */
package com.example.returnbydeath.api;

@FunctionalInterface
public interface CorpseAnimationRule {
    CorpseAnimationDefinition select(CorpseAnimationContext context);
}
