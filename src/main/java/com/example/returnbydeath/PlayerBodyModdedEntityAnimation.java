package com.example.returnbydeath;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7179;
import net.minecraft.class_7184;
import net.minecraft.class_7186;
import net.minecraft.class_7187;

/**
 * The built-in corpse animations, played on SubaruCorpseEntityRenderer's model (root, head, body,
 * right_arm, left_arm, right_leg, left_leg). Each lasts its CorpseAnimationDefinitions duration and
 * lays the body down: on its back after a hit from the front, on its face after a hit from behind.
 * The root turns about the neck while the neck moves as if the body tipped over its feet. Where
 * CorpseDetachedHeadPhysics has a profile, the body stands still until the head detaches and the
 * head keyframes are that profile's key poses (model units, y down, z backward).
 */
@Environment(EnvType.CLIENT)
public final class PlayerBodyModdedEntityAnimation {
    /** Neck to feet, in model units. */
    private static final float BODY_LENGTH = 24.0F;
    /** How far the neck ends below its standing height: the back or chest then rests on the ground. */
    private static final float LYING_NECK_DROP = 21.0F;

    public static final class_7184 COME_DOWN = fall(0.65F, false, 0.0F, 20.0F, 5.0F, 0.0F, 30.0F, null);
    public static final class_7184 TRIDENT_KILLED_THROWING_BACK = fall(0.65F, false, 0.15F, 35.0F, 10.0F, 0.0F, 0.0F,
            new HeadDetach(0.125F, -3.0F, -52.5F, 0.25F, -20.0F, -105.0F, 0.0F, -42.0F));
    public static final class_7184 TRIDENT_KILLED_THROWING_FRONT = fall(0.5F, true, 0.15F, 35.0F, 10.0F, 0.0F, 0.0F,
            new HeadDetach(0.125F, -3.0F, 52.5F, 0.25F, -20.0F, 105.0F, 0.0F, 42.0F));
    public static final class_7184 AXE_DEATH_BACK = fall(0.8F, false, 0.0F, 15.0F, 8.0F, 15.0F, -25.0F, null);
    public static final class_7184 AXE_DEATH_FRONTAL = fall(0.8F, true, 0.0F, 25.0F, 8.0F, -15.0F, 25.0F, null);
    public static final class_7184 SWORD_DEATH_BACK = fall(1.3F, false, 0.0F, 30.0F, 12.0F, -10.0F, 40.0F, null);
    public static final class_7184 SWORD_DEATH_FRONTAL = fall(1.3F, true, 0.0F, 40.0F, 12.0F, 10.0F, -40.0F, null);
    public static final class_7184 GENERAL_UNARMED_DEAD_BACK = fall(1.0F, false, 0.25F, 20.0F, 6.0F, 0.0F, 0.0F,
            new HeadDetach(0.25F, 11.0F, -28.5F, 0.5F, -16.0F, -57.0F, 0.0F, -20.0F));
    public static final class_7184 GENERAL_UNARMED_DEATH_FRONTAL = fall(1.25F, true, 0.25F, 30.0F, 6.0F, 0.0F, 0.0F,
            new HeadDetach(0.25F, 13.0F, 34.0F, 0.2917F, 8.0F, 38.0F, 0.0F, 20.0F));

    private PlayerBodyModdedEntityAnimation() {
    }

    /**
     * The body stands until fallStart, tips 25 degrees by the middle of the fall, lands at 85% of it
     * and lies still to the end. Arms and legs spread sideways (degrees of roll) as it lands; twist
     * turns the lying body about the vertical axis; headTurn turns the head aside (ignored when the
     * head detaches).
     */
    private static class_7184 fall(float length, boolean onBack, float fallStart, float armSpread, float legSpread,
            float twist, float headTurn, HeadDetach head) {
        float fallDuration = length - fallStart;
        float middle = fallStart + fallDuration * 0.5F;
        float landed = fallStart + fallDuration * 0.85F;
        float side = onBack ? 1.0F : -1.0F;

        List<class_7186> rootTurn = new ArrayList<>();
        List<class_7186> rootMove = new ArrayList<>();
        if (fallStart > 0.0F) {
            rootTurn.add(rotate(0.0F, 0.0F, 0.0F, 0.0F));
            rootMove.add(move(0.0F, 0.0F, 0.0F));
        }
        float[] angles = {0.0F, 25.0F, 90.0F, 90.0F};
        float[] times = {fallStart, middle, landed, length};
        for (int i = 0; i < angles.length; i++) {
            double radians = Math.toRadians(angles[i]);
            float drop = i >= 2 ? LYING_NECK_DROP : (float) (BODY_LENGTH * (1.0D - Math.cos(radians)));
            rootTurn.add(rotate(times[i], -side * angles[i], i >= 2 ? twist : 0.0F, 0.0F));
            rootMove.add(move(times[i], drop, side * (float) (BODY_LENGTH * Math.sin(radians))));
        }

        class_7184.class_7185 builder = class_7184.class_7185.method_41818(length)
                .method_41820("root", new class_7179(class_7179.class_7183.field_37887, rootTurn.toArray(new class_7186[0])))
                .method_41820("root", new class_7179(class_7179.class_7183.field_37886, rootMove.toArray(new class_7186[0])))
                .method_41820("right_arm", spread(fallStart, landed, length, -armSpread))
                .method_41820("left_arm", spread(fallStart, landed, length, armSpread))
                .method_41820("right_leg", spread(fallStart, landed, length, -legSpread))
                .method_41820("left_leg", spread(fallStart, landed, length, legSpread));
        if (head == null) {
            builder.method_41820("head", new class_7179(class_7179.class_7183.field_37887,
                    rotate(fallStart, 0.0F, 0.0F, 0.0F),
                    rotate(landed, 0.0F, headTurn, 0.0F),
                    rotate(length, 0.0F, headTurn, 0.0F)));
        } else {
            builder.method_41820("head", new class_7179(class_7179.class_7183.field_37886,
                    move(0.0F, 0.0F, 0.0F),
                    move(head.time(), head.y(), head.z()),
                    move(head.nextTime(), head.nextY(), head.nextZ())));
            builder.method_41820("head", new class_7179(class_7179.class_7183.field_37887,
                    rotate(0.0F, 0.0F, 0.0F, 0.0F),
                    rotate(head.time(), head.pitch(), 0.0F, head.roll())));
        }
        return builder.method_41821();
    }

    /** A limb lying flat from the landing on, rolled sideways by the given degrees. */
    private static class_7179 spread(float start, float landed, float length, float roll) {
        return new class_7179(class_7179.class_7183.field_37887,
                rotate(start, 0.0F, 0.0F, 0.0F),
                rotate(landed, 0.0F, 0.0F, roll),
                rotate(length, 0.0F, 0.0F, roll));
    }

    private static class_7186 rotate(float time, float pitch, float yaw, float roll) {
        return new class_7186(time, class_7187.method_41829(pitch, yaw, roll), class_7179.class_7181.field_37884);
    }

    /**
     * A pivot move in model units, y down and z backward. The animation helper turns keyframe y
     * upward, so y is passed negated.
     */
    private static class_7186 move(float time, float down, float back) {
        return new class_7186(time, class_7187.method_41823(0.0F, -down, back), class_7179.class_7181.field_37884);
    }

    /**
     * A detaching head: where it is (x is always 0 here) at the detach time and at the next pose,
     * and its pitch and roll at the detach, as in CorpseDetachedHeadPhysics.
     */
    private record HeadDetach(float time, float y, float z, float nextTime, float nextY, float nextZ, float pitch, float roll) {
    }
}
