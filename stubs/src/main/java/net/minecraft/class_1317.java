// Stand-in for Minecraft 1.20.1's SpawnRestriction (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1317 {
    private static final Map<class_1299<?>, class_1318> field_6313 = new HashMap<>();

    static {
        // Only these two types get a spawn rule, so every other type passes every check with no
        // location restriction, while the game registers rules for most mobs.
        method_20637(class_1299.field_6051, class_1319.field_6317, class_2902.class_2903.field_13203, class_1588::method_20680);
        method_20637(class_1299.field_6046, class_1319.field_6317, class_2902.class_2903.field_13203, class_1588::method_20680);
    }

    private class_1317() {
    }

    /** register */
    private static <T extends class_1308> void method_20637(class_1299<T> type, class_1319 location, class_2902.class_2903 heightmapType, class_4306<T> predicate) {
        field_6313.put(type, new class_1318(heightmapType, location, predicate));
    }

    /** getLocation */
    public static class_1319 method_6159(class_1299<?> type) {
        class_1318 entry = field_6313.get(type);
        return entry == null ? class_1319.field_19502 : entry.field_6315;
    }

    /** canSpawn: the type's own spawn rule, true when it has none */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
        class_1318 entry = field_6313.get(type);
        return entry == null || ((class_4306) entry.field_19349).test(type, world, spawnReason, pos, random);
    }

    /** SpawnRestriction$Entry */
    record class_1318(class_2902.class_2903 field_6314, class_1319 field_6315, class_4306<?> field_19349) {
    }

    /** SpawnRestriction$Location */
    public enum class_1319 {
        /** ON_GROUND */
        field_6317,
        /** IN_WATER */
        field_6318,
        /** NO_RESTRICTIONS */
        field_19502,
        /** IN_LAVA */
        field_24419
    }

    /** SpawnRestriction$SpawnPredicate */
    @FunctionalInterface
    public interface class_4306<T extends class_1297> {
        boolean test(class_1299<T> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random);
    }
}
