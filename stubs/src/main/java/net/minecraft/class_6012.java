// Stand-in for Minecraft 1.20.1's Pool (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_6012<E extends class_6008> {
    private final List<E> entries;
    private final int totalWeight;

    private class_6012(List<? extends E> entries) {
        this.entries = List.copyOf(entries);
        int total = 0;
        for (E entry : this.entries) {
            // Summed as int with no overflow check, unlike Minecraft, which rejects weights
            // totalling over Integer.MAX_VALUE.
            total += entry.method_34979().method_34976();
        }
        this.totalWeight = total;
    }

    /** of */
    public static <E extends class_6008> class_6012<E> method_34988(List<? extends E> entries) {
        return new class_6012<>(entries);
    }

    /** empty */
    public static <E extends class_6008> class_6012<E> method_34990() {
        return new class_6012<>(List.of());
    }

    /** getOrEmpty: a weighted random pick */
    public Optional<E> method_34992(class_5819 random) {
        if (totalWeight == 0) {
            return Optional.empty();
        }
        int target = random.method_43048(totalWeight);
        for (E entry : entries) {
            target -= entry.method_34979().method_34976();
            if (target < 0) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }
}
