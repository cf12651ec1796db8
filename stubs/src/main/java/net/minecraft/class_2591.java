// Stand-in for Minecraft 1.20.1's BlockEntityType (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2591<T extends class_2586> {
    private static final Map<class_2960, class_2591<?>> BY_ID = new LinkedHashMap<>();
    /** CHEST */
    public static final class_2591<class_2595> field_11914 = create("chest", class_2595::new, class_2246.field_10034);

    private final class_5559<? extends T> field_11892;
    private final class_2960 id;

    /**
     * The blocks set is dropped here, while the game's type keeps it to tell which block states
     * the type supports.
     */
    private class_2591(class_2960 id, class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.id = id;
        this.field_11892 = factory;
    }

    private static <T extends class_2586> class_2591<T> create(String id, class_5559<? extends T> factory, class_2248... blocks) {
        class_2591<T> type = new class_2591<>(new class_2960(id), factory, Set.of(blocks));
        BY_ID.put(type.id, type);
        return type;
    }

    /** getId */
    public static class_2960 method_11033(class_2591<?> type) {
        return type.id;
    }

    /** Stand-in: the type with this id, or null. */
    public static class_2591<?> byId(class_2960 id) {
        return BY_ID.get(id);
    }

    /** instantiate */
    public T method_11032(class_2338 pos, class_2680 state) {
        return field_11892.create(pos, state);
    }

    /** BlockEntityType$BlockEntityFactory */
    @FunctionalInterface
    interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
