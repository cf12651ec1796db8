package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

/**
 * Put on hostiles near a fragrance bearer. The amplifier is the follow range minus one, so a mob with
 * amplifier 11 is drawn to the nearest fragrance bearer within 12 blocks, and its follow range grows by
 * the same 12 so it keeps chasing.
 */
public class WitchFragranceLureStatusEffect extends class_1291 {
    private static final int RETARGET_INTERVAL_TICKS = 10;

    public WitchFragranceLureStatusEffect() {
        super(class_4081.field_18273, 0x6B2D8C);
        // One block per level: amplifier + 1 blocks in all.
        method_5566(class_5134.field_23717, "4368c795-ebb3-41e7-b169-4d9d764d7f4e", 1.0D, class_1322.class_1323.field_6328);
    }

    @Override
    public boolean method_5552(int duration, int amplifier) {
        return duration % RETARGET_INTERVAL_TICKS == 0;
    }

    @Override
    public void method_5572(class_1309 entity, int amplifier) {
        class_1937 world = entity.method_37908();
        if (!(entity instanceof class_1308 mob) || world.method_8608()) {
            return;
        }
        double range = amplifier + 1.0D;
        double bestDistanceSquared = range * range;
        class_1657 nearest = null;
        for (class_1657 player : world.method_18456()) {
            if (!player.method_5805() || player.method_7325() || player.method_7337()
                    || !player.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT)) {
                continue;
            }
            double distanceSquared = mob.method_5858(player);
            if (distanceSquared <= bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                nearest = player;
            }
        }
        if (nearest != null && mob.method_5968() != nearest) {
            mob.method_5980(nearest);
        }
    }
}
