package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * The Witch's fragrance a player carries. Harmful, but ReturnByDeathMod never counts it among the
 * negative effects it clears or transfers. Its work (luring and buffing nearby hostiles, daylight
 * spawns) is done by WorldSnapshotManager from the amplifier, which is the number of layers minus one.
 */
public class WitchFragranceStatusEffect extends class_1291 {
    public WitchFragranceStatusEffect() {
        super(class_4081.field_18272, 0x3B1F4F);
    }
}
