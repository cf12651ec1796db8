// Stand-in for Minecraft 1.20.1's LivingEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** A living entity: health, attributes, status effects, equipment, item use, sleeping, death. */
public abstract class class_1309 extends class_1297 {
    private final class_5131 field_6260;
    private final Map<class_1291, class_1293> field_6280 = new LinkedHashMap<>();
    private float health;
    private float absorptionAmount;
    public int field_6213;
    public int field_6235;
    private float lastDamageTaken;
    protected boolean field_6272;
    protected class_1799 field_6277 = class_1799.field_8037;
    protected int field_6222;
    private class_1268 activeHand = class_1268.field_5808;
    private class_2338 sleepingPosition;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        Map<class_1320, Double> defaults = new LinkedHashMap<>();
        attributeDefaults(defaults);
        this.field_6260 = new class_5131(defaults);
        this.health = method_6063();
    }

    /** Stand-in for the game's default attribute registry: the attributes this kind of entity has, with their base values. */
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        defaults.put(class_5134.field_23716, 20.0D);
        defaults.put(class_5134.field_23719, 0.7D);
        defaults.put(class_5134.field_23724, 0.0D);
    }

    @Override
    protected void method_5693() {
    }

    /** getAttributeInstance: null when this entity lacks the attribute */
    public class_1324 method_5996(class_1320 attribute) {
        return field_6260.method_26842(attribute);
    }

    /** getAttributeValue */
    public double method_26825(class_1320 attribute) {
        return field_6260.method_26852(attribute);
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** setHealth: kept within 0..max health */
    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    /** getMaxHealth */
    public final float method_6063() {
        return (float) method_26825(class_5134.field_23716);
    }

    /** isDead */
    public boolean method_29504() {
        return method_6032() <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && method_6032() > 0.0F;
    }

    /** getAbsorptionAmount */
    public float method_6067() {
        return absorptionAmount;
    }

    /** setAbsorptionAmount */
    public void method_6073(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    /** getArmor */
    public int method_6096() {
        return (int) Math.floor(method_26825(class_5134.field_23724));
    }

    // Equipment

    /** getEquippedStack */
    public abstract class_1799 method_6118(class_1304 slot);

    /** equipStack */
    public abstract void method_5673(class_1304 slot, class_1799 stack);

    /** getMainArm */
    public abstract class_1306 method_6068();

    /** getMainHandStack */
    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    /** getOffHandStack */
    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    // Status effects

    /** getStatusEffects */
    public Collection<class_1293> method_6026() {
        return field_6280.values();
    }

    /** hasStatusEffect */
    public boolean method_6059(class_1291 effect) {
        return field_6280.containsKey(effect);
    }

    /** getStatusEffect */
    public class_1293 method_6112(class_1291 effect) {
        return field_6280.get(effect);
    }

    /** addStatusEffect */
    public final boolean method_6092(class_1293 effect) {
        return method_37222(effect, null);
    }

    /** addStatusEffect(effect, source): a new effect is applied; an existing one is upgraded when the new one is stronger or longer */
    public boolean method_37222(class_1293 effect, class_1297 source) {
        if (!method_6049(effect)) {
            return false;
        }
        class_1293 current = field_6280.get(effect.method_5579());
        if (current == null) {
            field_6280.put(effect.method_5579(), effect);
            method_6020(effect, source);
            return true;
        }
        if (current.method_5590(effect)) {
            method_6009(current, true, source);
            return true;
        }
        return false;
    }

    /** canHaveStatusEffect */
    public boolean method_6049(class_1293 effect) {
        // Accepts every effect; the game's version refuses regeneration and poison for undead
        // entities.
        return true;
    }

    /** removeStatusEffectInternal */
    public class_1293 method_6111(class_1291 type) {
        return field_6280.remove(type);
    }

    /** removeStatusEffect */
    public boolean method_6016(class_1291 type) {
        class_1293 removed = method_6111(type);
        if (removed != null) {
            method_6129(removed);
            return true;
        }
        return false;
    }

    /** clearStatusEffects: false on the client */
    public boolean method_6012() {
        if (method_37908() != null && method_37908().method_8608()) {
            return false;
        }
        List<class_1293> removed = new ArrayList<>(field_6280.values());
        field_6280.clear();
        for (class_1293 effect : removed) {
            method_6129(effect);
        }
        return !removed.isEmpty();
    }

    /** onStatusEffectApplied */
    protected void method_6020(class_1293 effect, class_1297 source) {
        if (!method_37908().method_8608()) {
            effect.method_5579().method_5555(this, field_6260, effect.method_5578());
        }
    }

    /** onStatusEffectUpgraded */
    protected void method_6009(class_1293 effect, boolean reapplyEffect, class_1297 source) {
        if (reapplyEffect && !method_37908().method_8608()) {
            class_1291 type = effect.method_5579();
            type.method_5562(this, field_6260, effect.method_5578());
            type.method_5555(this, field_6260, effect.method_5578());
        }
    }

    /** onStatusEffectRemoved */
    protected void method_6129(class_1293 effect) {
        if (!method_37908().method_8608()) {
            effect.method_5579().method_5562(this, field_6260, effect.method_5578());
        }
    }

    /** tickStatusEffects: each effect does its work; those that run out are removed */
    protected void method_6050() {
        for (class_1293 effect : new ArrayList<>(field_6280.values())) {
            if (field_6280.get(effect.method_5579()) != effect) {
                continue;
            }
            // The callback handed to the effect does nothing here, whereas the game's callback
            // reapplies the effect's attribute changes when a hidden effect takes over.
            if (!effect.method_5585(this, () -> { })) {
                if (!method_37908().method_8608() && field_6280.get(effect.method_5579()) == effect) {
                    field_6280.remove(effect.method_5579());
                    method_6129(effect);
                }
            }
        }
    }

    // Damage and death

    /**
     * damage: armor, then absorption, then health. When the hit would kill, Fabric's ALLOW_DEATH is asked first: any
     * false cancels the death (the damage stays, the entity lives on and this returns false); otherwise a held totem
     * saves the entity, or it dies.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source) || method_37908().method_8608() || method_29504()) {
            return false;
        }
        if (method_6113()) {
            method_18400();
        }
        if (field_6008 > 10) {
            if (amount <= lastDamageTaken) {
                return false;
            }
            method_6074(source, amount - lastDamageTaken);
            lastDamageTaken = amount;
        } else {
            lastDamageTaken = amount;
            field_6008 = 20;
            method_6074(source, amount);
            field_6235 = 10;
        }
        if (method_29504()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                return false;
            }
            if (!method_6095(source)) {
                method_6078(source);
            }
        }
        return true;
    }

    /** applyDamage */
    protected void method_6074(class_1282 source, float amount) {
        if (method_5679(source)) {
            return;
        }
        // Only armor lowers the damage here; the game also lowers it for the resistance effect and
        // protection enchantments before absorption is used.
        amount = method_6132(source, amount);
        float afterAbsorption = Math.max(amount - method_6067(), 0.0F);
        method_6073(method_6067() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            method_6033(method_6032() - afterAbsorption);
        }
    }

    /** applyArmorToDamage: armor takes off a share of the damage (none against falling out of the world) */
    protected float method_6132(class_1282 source, float amount) {
        if (source.method_49708(class_8111.field_42347)) {
            return amount;
        }
        float armor = method_6096();
        // This is the game's armor formula with armor toughness taken as 0 (divisor 2), so
        // toughness is ignored, and only this one damage type skips armor where the game exempts
        // every type tagged as bypassing armor. Example: armor 10 and damage 8 give max(10 - 4, 2)
        // = 6, so 8 * (1 - 6/25) = 6.08.
        float effective = Math.max(armor - amount / 2.0F, armor * 0.2F);
        return amount * (1.0F - Math.min(effective, 20.0F) / 25.0F);
    }

    /** tryUseTotem: a totem of undying in either hand is used up and leaves the entity at 1 health */
    private boolean method_6095(class_1282 source) {
        if (source.method_49708(class_8111.field_42347)) {
            return false;
        }
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = method_5998(hand);
            if (stack.method_31574(class_1802.field_8288)) {
                stack.method_7934(1);
                // Only health and effects are reset here; the game's totem then also grants
                // regeneration, absorption and fire resistance, and it is refused for every damage
                // type that bypasses invulnerability, not just this one.
                method_6033(1.0F);
                method_6012();
                return true;
            }
        }
        return false;
    }

    /** onDeath */
    public void method_6078(class_1282 source) {
        if (method_31481() || field_6272) {
            return;
        }
        field_6272 = true;
        // Only marks the entity dead and sets its pose; the game's version also drops its loot and
        // credits the killer.
        method_18380(class_4050.field_18082);
    }

    /** updatePostDeath: after 20 ticks a dead entity is removed (a player waits for its respawn) */
    protected void method_6108() {
        field_6213++;
        if (field_6213 >= 20 && !method_31481() && !(this instanceof class_1657)) {
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    // Item use

    /** setCurrentHand: starts using the item in that hand (eating takes 32 ticks) */
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (!stack.method_7960() && !method_6115()) {
            field_6277 = stack;
            field_6222 = stack.method_7935();
            activeHand = hand;
        }
    }

    /** isUsingItem */
    public boolean method_6115() {
        return !field_6277.method_7960() && field_6222 > 0;
    }

    /** tickActiveItemStack: the use counts down; at 0 the item is consumed */
    protected void method_6076() {
        if (!method_6115()) {
            return;
        }
        // Compares the stack by identity, so any new stack object in the hand stops the use; the
        // game keeps going when the hand holds an equal item and swaps in the new stack.
        if (method_5998(activeHand) != field_6277) {
            method_6021();
            return;
        }
        if (--field_6222 == 0 && !method_37908().method_8608()) {
            method_6040();
        }
    }

    /** consumeItem: the finished use (ItemStack.finishUsing) and its result put back in the hand */
    protected void method_6040() {
        if (field_6277.method_7960()) {
            return;
        }
        class_1799 result = field_6277.method_7910(method_37908(), this);
        if (result != field_6277) {
            method_6122(activeHand, result);
        }
        method_6021();
    }

    /** clearActiveItem */
    public void method_6021() {
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
    }

    // Sleeping

    /** isSleeping */
    public boolean method_6113() {
        return sleepingPosition != null;
    }

    /** sleep: lies down on the block */
    public void method_18403(class_2338 pos) {
        if (method_5765()) {
            method_5848();
        }
        // Unlike the game, a bed at this position is not marked occupied.
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5D, pos.method_10264() + 0.6875D, pos.method_10260() + 0.5D);
        sleepingPosition = pos;
        method_18799(class_243.field_1353);
    }

    /** wakeUp */
    public void method_18400() {
        sleepingPosition = null;
        method_18380(class_4050.field_18076);
    }

    // Ticking

    @Override
    public void method_5773() {
        super.method_5773();
        method_6076();
    }

    @Override
    public void method_5670() {
        super.method_5670();
        if (method_29504() && method_37908() != null && !method_37908().method_8608()) {
            method_6108();
        }
        if (field_6235 > 0) {
            field_6235--;
        }
        if (field_6008 > 0) {
            field_6008--;
        }
        method_6050();
    }

    // NBT

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10548("Health", method_6032());
        nbt.method_10575("HurtTime", (short) field_6235);
        nbt.method_10575("DeathTime", (short) field_6213);
        nbt.method_10548("AbsorptionAmount", method_6067());
        nbt.method_10566("Attributes", field_6260.method_26855());
        if (!field_6280.isEmpty()) {
            class_2499 effects = new class_2499();
            for (class_1293 effect : field_6280.values()) {
                effects.add(effect.method_5582(new class_2487()));
            }
            nbt.method_10566("ActiveEffects", effects);
        }
        if (sleepingPosition != null) {
            nbt.method_10569("SleepingX", sleepingPosition.method_10263());
            nbt.method_10569("SleepingY", sleepingPosition.method_10264());
            nbt.method_10569("SleepingZ", sleepingPosition.method_10260());
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        method_6073(nbt.method_10583("AbsorptionAmount"));
        if (nbt.method_10573("Attributes", 9) && method_37908() != null && !method_37908().method_8608()) {
            field_6260.method_26850(nbt.method_10554("Attributes", 10));
        }
        if (nbt.method_10573("ActiveEffects", 9)) {
            class_2499 effects = nbt.method_10554("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                class_1293 effect = class_1293.method_5583(effects.method_10602(i));
                if (effect != null) {
                    field_6280.put(effect.method_5579(), effect);
                }
            }
        }
        if (nbt.method_10573("Health", 99)) {
            method_6033(nbt.method_10583("Health"));
        }
        field_6235 = nbt.method_10568("HurtTime");
        field_6213 = nbt.method_10568("DeathTime");
        if (nbt.method_10573("SleepingX", 99)) {
            sleepingPosition = new class_2338(nbt.method_10550("SleepingX"), nbt.method_10550("SleepingY"), nbt.method_10550("SleepingZ"));
            method_18380(class_4050.field_18078);
        }
    }
}
