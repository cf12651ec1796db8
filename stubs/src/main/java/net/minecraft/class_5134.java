// Stand-in for Minecraft 1.20.1's EntityAttributes (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5134 {
    /** Registered attributes by id (the game keeps them in Registries.ATTRIBUTE). */
    static final Map<String, class_1320> BY_ID = new LinkedHashMap<>();
    /** GENERIC_MAX_HEALTH */
    public static final class_1320 field_23716 = register("generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** GENERIC_FOLLOW_RANGE */
    public static final class_1320 field_23717 = register("generic.follow_range", 32.0D, 0.0D, 2048.0D);
    /** GENERIC_MOVEMENT_SPEED */
    public static final class_1320 field_23719 = register("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    /** GENERIC_ATTACK_DAMAGE */
    public static final class_1320 field_23721 = register("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    /** GENERIC_ARMOR */
    public static final class_1320 field_23724 = register("generic.armor", 0.0D, 0.0D, 30.0D);

    private class_5134() {
    }

    private static class_1320 register(String id, double fallback, double min, double max) {
        class_1320 attribute = new class_1320("attribute.name." + id, fallback, min, max);
        BY_ID.put("minecraft:" + id, attribute);
        return attribute;
    }

    /** The id an attribute is saved under, or null. */
    static String idOf(class_1320 attribute) {
        for (Map.Entry<String, class_1320> entry : BY_ID.entrySet()) {
            if (entry.getValue() == attribute) {
                return entry.getKey();
            }
        }
        return null;
    }
}
