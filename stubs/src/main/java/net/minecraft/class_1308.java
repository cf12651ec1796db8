// Stand-in for Minecraft 1.20.1's MobEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;

/** A mob: a target, hand and armor items, spawn checks. It has no AI in the stand-in. */
public abstract class class_1308 extends class_1309 implements class_8152 {
    private final class_2371<class_1799> field_6195 = class_2371.method_10213(2, class_1799.field_8037);
    private final class_2371<class_1799> field_6205 = class_2371.method_10213(4, class_1799.field_8037);
    private class_1309 field_6199;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        super.attributeDefaults(defaults);
        defaults.put(class_5134.field_23717, 16.0D);
    }

    @Override
    public class_1309 method_5968() {
        return field_6199;
    }

    /** setTarget */
    public void method_5980(class_1309 target) {
        this.field_6199 = target;
    }

    /** canMobSpawn: something to stand on below */
    public static boolean method_20636(class_1299<?> type, class_1936 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
        // Only checks that the block below is not air; the game also lets spawner spawns through
        // and asks that block whether this type may spawn there.
        return !world.method_8320(pos.method_10074()).method_26215();
    }

    /** canSpawn(world, reason) */
    public boolean method_5979(class_1936 world, class_3730 spawnReason) {
        return true;
    }

    /** canSpawn(world): no block in the way */
    public boolean method_5957(class_4538 world) {
        return world.method_18026(method_5829());
    }

    /** initialize: what the mob gets when spawned; the data is passed on to the next of the group */
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData, class_2487 entityNbt) {
        // Returns the data unchanged; the game's version also adds a random follow-range bonus and
        // may make the mob left-handed.
        return entityData;
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot.method_46643() ? field_6205.get(slot.method_5927()) : field_6195.get(slot.method_5927());
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot.method_46643()) {
            field_6205.set(slot.method_5927(), stack);
        } else {
            field_6195.set(slot.method_5927(), stack);
        }
    }

    @Override
    public class_1306 method_6068() {
        // Always right; the game's mob uses the left arm when it is left-handed.
        return class_1306.field_6183;
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("ArmorItems", writeStacks(field_6205));
        nbt.method_10566("HandItems", writeStacks(field_6195));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        readStacks(nbt, "ArmorItems", field_6205);
        readStacks(nbt, "HandItems", field_6195);
    }

    private static class_2499 writeStacks(class_2371<class_1799> stacks) {
        class_2499 list = new class_2499();
        for (class_1799 stack : stacks) {
            list.add(stack.method_7953(new class_2487()));
        }
        return list;
    }

    private static void readStacks(class_2487 nbt, String key, class_2371<class_1799> stacks) {
        if (nbt.method_10573(key, 9)) {
            class_2499 list = nbt.method_10554(key, 10);
            for (int i = 0; i < stacks.size() && i < list.size(); i++) {
                stacks.set(i, class_1799.method_7915(list.method_10602(i)));
            }
        }
    }
}
