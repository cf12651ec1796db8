// Stand-in for Minecraft 1.20.1's Item (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An item kind. Food items are eaten over 32 ticks; finishing uses one up. */
public class class_1792 implements class_1935 {
    private final boolean food;
    private final boolean glint;

    public class_1792(class_1793 settings) {
        this.food = settings.food;
        this.glint = settings.glint;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** getMaxUseTime */
    public int method_7881(class_1799 stack) {
        return food ? 32 : 0;
    }

    /** hasGlint */
    public boolean method_7886(class_1799 stack) {
        return glint || stack.method_7985() && !stack.method_7969().method_10554("Enchantments", 10).isEmpty();
    }

    /** finishUsing: eating uses one up (not in creative mode) */
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        if (food && !(user instanceof class_1657 player && player.method_31549().field_7477)) {
            stack.method_7934(1);
        }
        return stack;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? getClass().getSimpleName() : id.method_12832();
    }

    /** Item$Settings */
    public static class class_1793 {
        boolean food;
        boolean glint;

        /** maxCount */
        public class_1793 method_7889(int maxCount) {
            return this;
        }

        /** maxDamage: damageable items stack to one */
        public class_1793 method_7895(int maxDamage) {
            return method_7889(1);
        }

        /** food (the game takes a FoodComponent; here only the fact that it is eaten) */
        public class_1793 food() {
            this.food = true;
            return this;
        }

        /** Stand-in: always drawn with the enchantment glint (the enchanted golden apple). */
        public class_1793 glint() {
            this.glint = true;
            return this;
        }
    }
}
