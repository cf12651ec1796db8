// Stand-in for Minecraft 1.20.1's TrackedDataHandlerRegistry (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public final class class_2943 {
    /** INTEGER */
    public static final class_2941<Integer> field_13327 = new class_2941<>() { };
    /** FLOAT */
    public static final class_2941<Float> field_13320 = new class_2941<>() { };
    /** STRING */
    public static final class_2941<String> field_13326 = new class_2941<>() { };
    /** ITEM_STACK */
    public static final class_2941<class_1799> field_13322 = new class_2941<>() {
        @Override
        public class_1799 method_12714(class_1799 value) {
            return value.method_7972();
        }
    };
    /** BOOLEAN */
    public static final class_2941<Boolean> field_13323 = new class_2941<>() { };
    /** OPTIONAL_UUID */
    public static final class_2941<Optional<UUID>> field_13313 = new class_2941<>() { };

    private class_2943() {
    }
}
