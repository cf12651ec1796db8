// Stand-in for Minecraft 1.20.1's AttributeContainer (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's attributes. The game builds it from a DefaultAttributeContainer; this one takes the defaults as a map. */
public class class_5131 {
    private final Map<class_1320, class_1324> field_23709 = new LinkedHashMap<>();

    public class_5131(Map<class_1320, Double> defaults) {
        for (Map.Entry<class_1320, Double> entry : defaults.entrySet()) {
            class_1324 instance = new class_1324(entry.getKey(), changed -> { });
            instance.method_6192(entry.getValue());
            field_23709.put(entry.getKey(), instance);
        }
    }

    /** getCustomInstance: null when the entity has no such attribute */
    public class_1324 method_26842(class_1320 attribute) {
        return field_23709.get(attribute);
    }

    /** getValue */
    public double method_26852(class_1320 attribute) {
        class_1324 instance = field_23709.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + class_5134.idOf(attribute));
        }
        return instance.method_6194();
    }

    /** toNbt */
    public class_2499 method_26855() {
        class_2499 list = new class_2499();
        for (class_1324 instance : field_23709.values()) {
            if (class_5134.idOf(instance.method_6198()) != null) {
                list.add(instance.method_26839());
            }
        }
        return list;
    }

    /** readNbt */
    public void method_26850(class_2499 list) {
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            class_1320 attribute = class_5134.BY_ID.get(nbt.method_10558("Name"));
            class_1324 instance = attribute == null ? null : field_23709.get(attribute);
            if (instance != null) {
                instance.method_26833(nbt);
            }
        }
    }
}
