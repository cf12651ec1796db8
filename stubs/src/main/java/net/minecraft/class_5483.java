// Stand-in for Minecraft 1.20.1's SpawnSettings (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class class_5483 {
    private final Map<class_1311, class_6012<class_1964>> field_26405;

    /**
     * Takes only the spawn pools, kept without copying; the game's SpawnSettings also holds a
     * creature spawn chance and spawn costs, and keeps an immutable copy of the map.
     */
    public class_5483(Map<class_1311, class_6012<class_1964>> spawners) {
        this.field_26405 = spawners;
    }

    /** Stand-in: weight 100, packs of 1 to 4, for every registered entity type by its spawn group (MISC excluded). */
    static class_5483 fromRegisteredTypes() {
        Map<class_1311, List<class_1964>> entries = new EnumMap<>(class_1311.class);
        for (class_1299<?> type : class_7923.field_41177) {
            class_1311 group = type.method_5891();
            if (group != class_1311.field_17715) {
                entries.computeIfAbsent(group, key -> new ArrayList<>()).add(new class_1964(type, 100, 1, 4));
            }
        }
        Map<class_1311, class_6012<class_1964>> spawners = new EnumMap<>(class_1311.class);
        entries.forEach((group, list) -> spawners.put(group, class_6012.method_34988(list)));
        return new class_5483(spawners);
    }

    /** getSpawnEntries */
    public class_6012<class_1964> method_31004(class_1311 group) {
        return field_26405.getOrDefault(group, class_6012.method_34990());
    }

    /** SpawnSettings$SpawnEntry */
    public static class class_1964 extends class_6008.class_6009 {
        public final class_1299<?> field_9389;
        public final int field_9388;
        public final int field_9387;

        public class_1964(class_1299<?> type, int weight, int minGroupSize, int maxGroupSize) {
            super(weight);
            this.field_9389 = type;
            this.field_9388 = minGroupSize;
            this.field_9387 = maxGroupSize;
        }

        @Override
        public String toString() {
            return class_1299.method_5890(field_9389) + "*(" + field_9388 + "-" + field_9387 + "):" + method_34979();
        }
    }
}
