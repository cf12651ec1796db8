// Stand-in for Minecraft 1.20.1's InputUtil (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        @Override
        public String toString() {
            // Type and code, where the game's key prints its translation key.
            return type + ":" + code;
        }
    }

    public enum class_307 {
        field_1668;

        private final Map<Integer, class_306> field_1674 = new ConcurrentHashMap<>();

        public class_306 method_1447(int code) {
            return field_1674.computeIfAbsent(code, key -> new class_306(this, key));
        }
    }
}
