// Stand-in for Minecraft 1.20.1's Registry (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> extends Iterable<T> {
    /** getKey: this registry's own key */
    class_5321<? extends class_2378<T>> method_30517();

    /** getId: null when the value is not registered */
    class_2960 method_10221(T value);

    /** getKey(value) */
    Optional<class_5321<T>> method_29113(T value);

    /** get(Identifier): null when missing (the defaulted registries answer their default) */
    T method_10223(class_2960 id);

    /** containsId */
    boolean method_10250(class_2960 id);

    /** getEntry(RegistryKey) */
    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

    /** getEntry(value) */
    class_6880<T> method_47983(T value);

    /** entryOf: throws when the key is missing */
    default class_6880.class_6883<T> method_40290(class_5321<T> key) {
        return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in " + method_30517() + ": " + key));
    }

    /** getReadOnlyWrapper */
    class_7225.class_7226<T> method_46771();

    /** register(registry, id, entry) */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        return method_39197(registry, class_5321.method_29179(registry.method_30517(), id), entry);
    }

    /** register(registry, key, entry) */
    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        ((class_2370<V>) registry).add(key, entry);
        return entry;
    }
}
