// Stand-in for Minecraft 1.20.1's KeyBinding (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> field_1657 = new ConcurrentHashMap<>();
    private static final Map<class_3675.class_306, class_304> field_1658 = new ConcurrentHashMap<>();
    private final String field_1660;
    private final String field_1659;
    private final class_3675.class_306 field_1655;
    private boolean field_1653;
    private int field_1661;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.field_1660 = translationKey;
        this.field_1659 = category;
        this.field_1655 = type.method_1447(code);
        field_1657.put(translationKey, this);
        field_1658.put(field_1655, this);
    }

    /** A key went down: the binding on that key counts one press (wasPressed). */
    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = field_1658.get(key);
        if (binding != null) {
            binding.field_1661++;
        }
    }

    /** A key went down or up: the binding on that key is held or released (isPressed). */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = field_1658.get(key);
        if (binding != null) {
            binding.method_23481(pressed);
        }
    }

    public boolean method_1434() {
        return field_1653;
    }

    public void method_23481(boolean pressed) {
        this.field_1653 = pressed;
    }

    public boolean method_1436() {
        if (field_1661 == 0) {
            return false;
        }
        field_1661--;
        return true;
    }

    public String method_1431() {
        return field_1660;
    }

    public String method_1423() {
        return field_1659;
    }
}
