package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

/**
 * The buffs the fragrance gives hostiles from ten layers on. Each is one attribute modifier whose
 * amount is multiplied by amplifier + 1, as for every attribute effect.
 */
public class WitchFragranceAttributeStatusEffect extends class_1291 {
    private WitchFragranceAttributeStatusEffect(int color, class_1320 attribute, String uuid, double amountPerLevel, class_1322.class_1323 operation) {
        super(class_4081.field_18271, color);
        method_5566(attribute, uuid, amountPerLevel, operation);
    }

    /** One more point (half a heart) of attack damage per level. */
    public static WitchFragranceAttributeStatusEffect attackDamage() {
        return new WitchFragranceAttributeStatusEffect(0x8E2A3A, class_5134.field_23721,
                "1e831318-8f8a-4287-a3f5-c2c85ea5dac4", 1.0D, class_1322.class_1323.field_6328);
    }

    /** Five percent more movement speed per level. */
    public static WitchFragranceAttributeStatusEffect movementSpeed() {
        return new WitchFragranceAttributeStatusEffect(0x9A6FC4, class_5134.field_23719,
                "7dc625f2-13da-4fcb-bb94-3cf73933a103", 0.05D, class_1322.class_1323.field_6331);
    }
}
