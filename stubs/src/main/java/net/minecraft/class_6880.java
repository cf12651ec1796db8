// Stand-in for Minecraft 1.20.1's RegistryEntry (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public interface class_6880<T> {
    /** value */
    T comp_349();

    /** getKey */
    Optional<class_5321<T>> method_40230();

    /** isIn */
    boolean method_40220(class_6862<T> tag);

    /** matchesKey */
    default boolean method_40225(class_5321<T> key) {
        return method_40230().map(own -> own == key).orElse(false);
    }

    /** matchesId */
    default boolean method_40226(class_2960 id) {
        return method_40230().map(own -> own.method_29177().equals(id)).orElse(false);
    }

    /** of: a direct entry, with no key and no tags */
    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public Optional<class_5321<T>> method_40230() {
                return Optional.empty();
            }

            @Override
            public boolean method_40220(class_6862<T> tag) {
                return false;
            }
        };
    }

    /** RegistryEntry$Reference: a registered value with its key and tags */
    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        private final Set<class_6862<T>> tags = new HashSet<>();

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** registryKey */
        public class_5321<T> method_40237() {
            return key;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.of(key);
        }

        @Override
        public boolean method_40220(class_6862<T> tag) {
            return tags.contains(tag);
        }

        /** setTags: replaces the tags this entry is in (data loading) */
        public void method_40235(Collection<class_6862<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
