// Stand-in for Minecraft 1.20.1's DynamicRegistryManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface class_5455 {
    /** getOptional */
    <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

    /** get: throws when missing */
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** DynamicRegistryManager$Immutable */
    interface class_6890 extends class_5455 {
    }

    /**
     * DynamicRegistryManager$ImmutableImpl: the registries it is given (e.g. damage types, filled by the server from
     * data files with Registry.register), and behind them the static registries (Registries).
     */
    class class_6891 implements class_6890 {
        private final Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();

        public class_6891(Iterable<? extends class_2378<?>> registries) {
            for (class_2378<?> registry : registries) {
                this.registries.put(registry.method_30517(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
            class_2378<?> registry = registries.get(key);
            if (registry == null) {
                registry = class_7923.byKey(key);
            }
            return Optional.ofNullable((class_2378<E>) registry);
        }
    }
}
