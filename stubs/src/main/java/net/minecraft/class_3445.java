// Stand-in for Minecraft 1.20.1's Stat (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One statistic: a stat type (e.g. minecraft:custom) and a value of it (e.g. minecraft:jump). The game keeps stat
 * types in a registry; here a stat is named by the two ids and there is one instance per pair.
 */
public class class_3445<T> {
    private static final Map<String, class_3445<?>> INSTANCES = new ConcurrentHashMap<>();
    private final class_2960 typeId;
    private final class_2960 valueId;

    private class_3445(class_2960 typeId, T value, class_2960 valueId) {
        this.typeId = typeId;
        this.valueId = valueId;
    }

    /** Stand-in for StatType.getOrCreateStat: the stat of that type and value id. */
    public static class_3445<class_2960> of(class_2960 typeId, class_2960 valueId) {
        @SuppressWarnings("unchecked")
        class_3445<class_2960> stat = (class_3445<class_2960>) INSTANCES.computeIfAbsent(typeId + " " + valueId,
                key -> new class_3445<>(typeId, valueId, valueId));
        return stat;
    }

    /** Stand-in for Stats.CUSTOM.getOrCreateStat: a minecraft:custom stat (jump, play_time, ...). */
    public static class_3445<class_2960> custom(class_2960 valueId) {
        return of(new class_2960("custom"), valueId);
    }

    /** Stand-in: the stat type's id. */
    public class_2960 typeId() {
        return typeId;
    }

    /** Stand-in: the id of the value. */
    public class_2960 valueId() {
        return valueId;
    }

    @Override
    public String toString() {
        return "Stat{name=" + typeId.toString().replace(':', '.') + ":" + valueId.toString().replace(':', '.') + "}";
    }
}
