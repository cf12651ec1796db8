package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1322;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

/**
 * Hostiles near a strong fragrance take less damage: two armor points per level, which the game's
 * own armor reduction turns into less damage taken (the armor attribute stops at 30).
 */
public class WitchFragranceResistanceStatusEffect extends class_1291 {
    public WitchFragranceResistanceStatusEffect() {
        super(class_4081.field_18271, 0x5A3D6E);
        method_5566(class_5134.field_23724, "e9dd4c62-fdfe-4398-9250-db72b8c0bc22", 2.0D, class_1322.class_1323.field_6328);
    }
}
