// Stand-in for Minecraft 1.20.1's GameRules (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Boolean rules only, the ones the stand-in reads. */
public class class_1928 {
    private static final Map<class_4313<?>, Supplier<? extends class_4315<?>>> RULE_TYPES = new LinkedHashMap<>();
    /** DO_MOB_GRIEFING */
    public static final class_4313<class_4310> field_19388 = register("mobGriefing", true);
    /** KEEP_INVENTORY */
    public static final class_4313<class_4310> field_19389 = register("keepInventory", false);
    /** DO_MOB_SPAWNING */
    public static final class_4313<class_4310> field_19390 = register("doMobSpawning", true);
    /** DO_DAYLIGHT_CYCLE */
    public static final class_4313<class_4310> field_19396 = register("doDaylightCycle", true);

    private final Map<class_4313<?>, class_4315<?>> field_9196 = new LinkedHashMap<>();

    public class_1928() {
        RULE_TYPES.forEach((key, factory) -> field_9196.put(key, factory.get()));
    }

    /**
     * Each call makes a new key, so a repeated name would be kept twice in this stub, whereas the
     * game throws on a duplicate registration.
     */
    private static class_4313<class_4310> register(String name, boolean defaultValue) {
        class_4313<class_4310> key = new class_4313<>(name);
        RULE_TYPES.put(key, () -> new class_4310(defaultValue));
        return key;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T extends class_4315<T>> T method_20746(class_4313<T> key) {
        return (T) field_9196.get(key);
    }

    /** getBoolean */
    public boolean method_8355(class_4313<class_4310> key) {
        return method_20746(key).method_20753();
    }

    /** toNbt */
    public class_2487 method_8358() {
        class_2487 nbt = new class_2487();
        field_9196.forEach((key, rule) -> nbt.method_10582(key.method_20771(), rule.method_20779()));
        return nbt;
    }

    /** Stand-in: reads what toNbt wrote. */
    public void readNbt(class_2487 nbt) {
        field_9196.forEach((key, rule) -> {
            if (nbt.method_10545(key.method_20771())) {
                rule.method_20777(nbt.method_10558(key.method_20771()));
            }
        });
    }

    /** GameRules$Key */
    public static final class class_4313<T extends class_4315<T>> {
        private final String field_19418;

        /**
         * Keys compare by identity in this stub, which defines no equals; the game's keys compare
         * by name.
         */
        class_4313(String name) {
            this.field_19418 = name;
        }

        /** getName */
        public String method_20771() {
            return field_19418;
        }

        @Override
        public String toString() {
            return field_19418;
        }
    }

    /** GameRules$Rule */
    public abstract static class class_4315<T extends class_4315<T>> {
        /** serialize */
        public abstract String method_20779();

        /** deserialize */
        protected abstract void method_20777(String value);
    }

    /** GameRules$BooleanRule */
    public static class class_4310 extends class_4315<class_4310> {
        private boolean field_19411;

        class_4310(boolean value) {
            this.field_19411 = value;
        }

        /** get */
        public boolean method_20753() {
            return field_19411;
        }

        @Override
        public String method_20779() {
            return Boolean.toString(field_19411);
        }

        @Override
        protected void method_20777(String value) {
            this.field_19411 = Boolean.parseBoolean(value);
        }
    }
}
