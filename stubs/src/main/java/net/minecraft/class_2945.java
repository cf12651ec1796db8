// Stand-in for Minecraft 1.20.1's DataTracker (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's synced values, keyed by the ids registerData hands out per entity class. */
public class class_2945 {
    private static final Map<Class<?>, Integer> field_13332 = new HashMap<>();
    private final class_1297 field_13333;
    private final Map<Integer, class_2946<?>> field_13331 = new LinkedHashMap<>();

    public class_2945(class_1297 trackedEntity) {
        this.field_13333 = trackedEntity;
    }

    /** registerData: the next id after the ones the class's superclasses registered */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> dataHandler) {
        synchronized (field_13332) {
            int id;
            if (field_13332.containsKey(entityClass)) {
                id = field_13332.get(entityClass) + 1;
            } else {
                id = 0;
                for (Class<?> type = entityClass.getSuperclass(); type != null; type = type.getSuperclass()) {
                    if (field_13332.containsKey(type)) {
                        id = field_13332.get(type) + 1;
                        break;
                    }
                }
            }
            if (id > 254) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            }
            field_13332.put(entityClass, id);
            return dataHandler.method_12717(id);
        }
    }

    /** startTracking */
    public <T> void method_12784(class_2940<T> key, T value) {
        int id = key.method_12713();
        // Only duplicate ids are rejected here. Minecraft's startTracking also throws for ids
        // above 254.
        if (field_13331.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        field_13331.put(id, new class_2946<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> class_2946<T> method_12783(class_2940<T> key) {
        class_2946<T> entry = (class_2946<T>) field_13331.get(key.method_12713());
        if (entry == null) {
            throw new IllegalArgumentException("Unknown tracked data " + key + " for " + field_13333);
        }
        return entry;
    }

    /** get */
    public <T> T method_12789(class_2940<T> key) {
        return method_12783(key).method_12794();
    }

    /** set */
    public <T> void method_12778(class_2940<T> key, T value) {
        method_49743(key, value, false);
    }

    /** set(key, value, force) */
    public <T> void method_49743(class_2940<T> key, T value, boolean force) {
        class_2946<T> entry = method_12783(key);
        if (force || !java.util.Objects.equals(value, entry.method_12794())) {
            entry.method_12799(value);
            field_13333.method_5674(key);
            // setDirty does nothing in this stub and the tracker keeps no dirty flag, so a change
            // is never queued for syncing. Minecraft marks both the entry and the tracker dirty.
            entry.method_12795(true);
        }
    }

    /** DataTracker$Entry */
    public static class class_2946<T> {
        private T field_13338;

        public class_2946(class_2940<T> data, T value) {
            this.field_13338 = value;
        }

        /** get */
        public T method_12794() {
            return field_13338;
        }

        /** set */
        public void method_12799(T value) {
            this.field_13338 = value;
        }

        /** setDirty */
        public void method_12795(boolean dirty) {
        }
    }
}
