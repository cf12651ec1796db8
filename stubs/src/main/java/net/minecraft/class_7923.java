// Stand-in for Minecraft 1.20.1's Registries (not the real game): plain, runs the mod's code.
package net.minecraft;

/**
 * Only these five registries exist in this stub, unlike Minecraft, whose Registries class holds
 * every built-in registry.
 */
public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2370<>(class_5321.method_29180(new class_2960("sound_event")));
    public static final class_2378<class_1291> field_41174 = new class_2370<>(class_5321.method_29180(new class_2960("mob_effect")));
    public static final class_7922<class_2248> field_41175 = new class_2348<>("air", class_5321.method_29180(new class_2960("block")));
    public static final class_7922<class_1299<?>> field_41177 = new class_2348<>("pig", class_5321.method_29180(new class_2960("entity_type")));
    public static final class_7922<class_1792> field_41178 = new class_2348<>("air", class_5321.method_29180(new class_2960("item")));

    private class_7923() {
    }

    /** The static registry with this key, or null. */
    @SuppressWarnings("unchecked")
    static <T> class_2378<T> byKey(class_5321<? extends class_2378<?>> key) {
        for (class_2378<?> registry : new class_2378<?>[] {field_41172, field_41174, field_41175, field_41177, field_41178}) {
            if (registry.method_30517() == key) {
                return (class_2378<T>) registry;
            }
        }
        return null;
    }
}
