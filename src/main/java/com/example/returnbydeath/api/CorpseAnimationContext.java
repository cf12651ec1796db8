/*
 * Gathers the facts that corpse animation rules test: the victim, the damage source, the source
 * entity and attacker it reports, the attacker's held stack on a direct hit, and whether the death
 * was environmental or came from behind. The constructor works out every field from the source up
 * front, so rules read fixed values. Each matches* method turns a resource id into a registry id
 * or tag key and compares. Each returns false when the thing it tests is absent. A null source is
 * accepted and gives a context where every test is negative.
 */
package com.example.returnbydeath.api;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class CorpseAnimationContext {
    /**
     * Squared-length floor below which the offset or the flattened facing counts as having no
     * direction, so a near-zero vector is never normalized.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-6D;

    private final class_3222 victim;
    private final class_1282 source;
    private final class_1297 sourceEntity;
    private final class_1297 attacker;
    private final class_1799 directAttackItemStack;
    private final boolean environmental;
    private final boolean backAttack;

    public CorpseAnimationContext(class_3222 victim, class_1282 source) {
        this.victim = victim;
        this.source = source;
        // With a null source, sourceEntity and attacker stay null, the stack is the empty
        // constant, environmental is true and backAttack is false.
        this.sourceEntity = source == null ? null : source.method_5526();
        this.attacker = source == null ? null : source.method_5529();
        this.directAttackItemStack = findDirectAttackItemStack(source);
        // Environmental means no entity is reported at all: either no source, or a source with
        // neither an attacker nor a source entity. A source that reports either entity is not
        // environmental.
        this.environmental = source == null || source.method_5529() == null && source.method_5526() == null;
        this.backAttack = calculateBackAttack(victim, source);
    }

    public class_3222 victim() {
        return victim;
    }

    public class_1282 source() {
        return source;
    }

    public class_1297 sourceEntity() {
        return sourceEntity;
    }

    public class_1297 attacker() {
        return attacker;
    }

    public class_1799 directAttackItemStack() {
        return directAttackItemStack;
    }

    public class_1792 directAttackItem() {
        // Returns null rather than an item for an empty stack, so the item can be tested with a
        // plain null check.
        return directAttackItemStack.method_7960() ? null : directAttackItemStack.method_7909();
    }

    public boolean isEnvironmental() {
        return environmental;
    }

    public boolean isBackAttack() {
        return backAttack;
    }

    public boolean isIndirect() {
        return source != null && source.method_48790();
    }

    public boolean matchesDamageType(class_2960 id) {
        return source != null && source.method_48793().method_40226(id);
    }

    public boolean matchesDamageTypeTag(class_2960 id) {
        // Builds a tag key from id under the damage-type registry key and asks the source whether
        // it is in that tag.
        return source != null && source.method_48789(class_6862.method_40092(class_7924.field_42534, id));
    }

    public boolean matchesSourceEntityType(class_2960 id) {
        // Compares the registry id of the source entity's type with id by equals, so id must carry
        // the exact namespace and path.
        return sourceEntity != null && class_7923.field_41177.method_10221(sourceEntity.method_5864()).equals(id);
    }

    public boolean matchesSourceEntityTypeTag(class_2960 id) {
        return sourceEntity != null && sourceEntity.method_5864().method_20210(class_6862.method_40092(class_7924.field_41266, id));
    }

    public boolean matchesAttackerEntityType(class_2960 id) {
        return attacker != null && class_7923.field_41177.method_10221(attacker.method_5864()).equals(id);
    }

    public boolean matchesAttackerEntityTypeTag(class_2960 id) {
        return attacker != null && attacker.method_5864().method_20210(class_6862.method_40092(class_7924.field_41266, id));
    }

    public boolean matchesDirectAttackItem(class_2960 id) {
        // An empty stack never matches, whatever id is passed.
        return !directAttackItemStack.method_7960() && class_7923.field_41178.method_10221(directAttackItemStack.method_7909()).equals(id);
    }

    public boolean matchesDirectAttackItemTag(class_2960 id) {
        return !directAttackItemStack.method_7960() && directAttackItemStack.method_31573(class_6862.method_40092(class_7924.field_41197, id));
    }

    public boolean directAttackItemIsInstanceOf(Class<?> itemClass) {
        // With no direct item the result is false for any class; otherwise Class.isInstance also
        // accepts subclasses of itemClass.
        return directAttackItem() != null && itemClass.isInstance(directAttackItem());
    }

    /**
     * Gives the attacker's held stack only for a direct hit: the attacker must be a class_1309,
     * and the source entity must be absent or the attacker itself. In every other case it gives
     * the empty constant.
     */
    private static class_1799 findDirectAttackItemStack(class_1282 source) {
        if (source == null) {
            return class_1799.field_8037;
        }
        class_1297 attacker = source.method_5529();
        if (!(attacker instanceof class_1309 living)) {
            return class_1799.field_8037;
        }

        // Projectiles and other go-betweens don't count as a melee hit with the held item.
        class_1297 directSource = source.method_5526();
        if (directSource != null && directSource != attacker) {
            return class_1799.field_8037;
        }
        return living.method_6047();
    }

    /**
     * Prefers the source entity over the attacker as the point the hit came from, so for a
     * projectile its own position decides the side, not its shooter's.
     */
    private static boolean calculateBackAttack(class_3222 victim, class_1282 source) {
        class_1297 attackSource = null;
        if (source != null) {
            attackSource = source.method_5526();
            if (attackSource == null) {
                attackSource = source.method_5529();
            }
        }

        // A source that is the victim itself, or a source with no entity, is never a back attack.
        if (attackSource == null || attackSource == victim) {
            return false;
        }

        // The offset points from victim to attack source and keeps its vertical part. A source
        // straight overhead therefore gives a dot product of 0 and is not behind.
        class_243 attackDirection = attackSource.method_19538().method_1020(victim.method_19538());
        if (attackDirection.method_37268() < MIN_DIRECTION_LENGTH_SQUARED) {
            return false;
        }

        class_243 rotation = victim.method_5828(1.0F);
        // Only the horizontal part of the view is used. Example: facing (0,0,1) with the source at
        // offset (0,0,-3) normalizes to (0,0,-1), the dot product is -1, and it counts as a back
        // attack. An offset of (2,0,2) gives about 0.71 and does not.
        class_243 facing = new class_243(rotation.field_1352, 0.0D, rotation.field_1350);
        // A rotation with near-zero x and z leaves no horizontal facing to compare against, so the
        // result is false.
        if (facing.method_37268() < MIN_DIRECTION_LENGTH_SQUARED) {
            return false;
        }

        // A negative dot product puts the attack source behind the victim's horizontal facing.
        return attackDirection.method_1029().method_1026(facing.method_1029()) < 0.0D;
    }
}
