// Stand-in for Minecraft 1.20.1's StatusEffect (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1291 {
    static {
        class_1294.ensureRegistered();
    }

    private final Map<class_1320, class_1322> field_5885 = new LinkedHashMap<>();
    private final class_4081 field_18270;

    public class_1291(class_4081 category, int color) {
        this.field_18270 = category;
    }

    /** getRawId: 1 + the place in Registries.STATUS_EFFECT (the game's effects are registered first), 0 if unregistered */
    public static int method_5554(class_1291 type) {
        class_1294.ensureRegistered();
        int index = 1;
        for (class_1291 registered : class_7923.field_41174) {
            if (registered == type) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /** byRawId: null when unknown */
    public static class_1291 method_5569(int rawId) {
        class_1294.ensureRegistered();
        int index = 1;
        for (class_1291 registered : class_7923.field_41174) {
            if (index++ == rawId) {
                return registered;
            }
        }
        return null;
    }

    /** applyUpdateEffect: what the effect does while active; nothing by default */
    public void method_5572(class_1309 entity, int amplifier) {
    }

    /** canApplyUpdateEffect: whether applyUpdateEffect runs this tick; never by default */
    public boolean method_5552(int duration, int amplifier) {
        return false;
    }

    /** getCategory */
    public class_4081 method_18792() {
        return field_18270;
    }

    /** addAttributeModifier: one modifier on the attribute while the effect is active (amount times amplifier + 1) */
    public class_1291 method_5566(class_1320 attribute, String uuid, double amount, class_1322.class_1323 operation) {
        field_5885.put(attribute, new class_1322(UUID.fromString(uuid), "effect modifier", amount, operation));
        return this;
    }

    /** onApplied: puts this effect's modifiers on the entity's attributes */
    public void method_5555(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> entry : field_5885.entrySet()) {
            class_1324 instance = attributes.method_26842(entry.getKey());
            if (instance != null) {
                class_1322 modifier = entry.getValue();
                instance.method_6202(modifier);
                instance.method_26837(new class_1322(modifier.method_6189(), modifier.method_6185(),
                        method_5563(amplifier, modifier), modifier.method_6182()));
            }
        }
    }

    /** onRemoved: takes this effect's modifiers off again */
    public void method_5562(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> entry : field_5885.entrySet()) {
            class_1324 instance = attributes.method_26842(entry.getKey());
            if (instance != null) {
                instance.method_6202(entry.getValue());
            }
        }
    }

    /** adjustModifierAmount */
    public double method_5563(int amplifier, class_1322 modifier) {
        return modifier.method_6186() * (amplifier + 1);
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41174.method_10221(this);
        return "StatusEffect[" + (id == null ? getClass().getSimpleName() : id) + "]";
    }
}
