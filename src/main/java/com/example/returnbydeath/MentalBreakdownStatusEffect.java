package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * Marks a player in mental breakdown. Harmful; everything it does (forced attacks, the sanity cost,
 * the Subaru mode durations) is done by ReturnByDeathMod while the player has it.
 */
public class MentalBreakdownStatusEffect extends class_1291 {
    public MentalBreakdownStatusEffect() {
        super(class_4081.field_18272, 0x2A2A35);
    }
}
