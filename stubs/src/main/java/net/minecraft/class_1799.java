// Stand-in for Minecraft 1.20.1's ItemStack (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An item, a count and optional NBT. */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);
    private final class_1792 field_8038;
    private int field_8031;
    private class_2487 field_8040;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.field_8038 = item == null ? null : item.method_8389();
        this.field_8031 = count;
    }

    /** fromNbt: EMPTY for an unknown item */
    public static class_1799 method_7915(class_2487 nbt) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            return field_8037;
        }
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), nbt.method_10571("Count"));
        if (nbt.method_10573("tag", 10)) {
            stack.field_8040 = nbt.method_10562("tag").method_10553();
        }
        return stack;
    }

    /** writeNbt */
    public class_2487 method_7953(class_2487 nbt) {
        class_2960 id = class_7923.field_41178.method_10221(method_7909());
        nbt.method_10582("id", id == null ? "minecraft:air" : id.toString());
        nbt.method_10567("Count", (byte) field_8031);
        if (field_8040 != null) {
            nbt.method_10566("tag", field_8040.method_10553());
        }
        return nbt;
    }

    /** isEmpty */
    public boolean method_7960() {
        return this == field_8037 || field_8038 == null || field_8038 == class_1802.field_8162 || field_8031 <= 0;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : field_8038;
    }

    /** isOf */
    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** isIn: whether the item's registry entry carries the tag */
    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.method_29113(method_7909()).flatMap(class_7923.field_41178::method_40264)
                .map(entry -> entry.method_40220(tag)).orElse(false);
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : field_8031;
    }

    /** setCount */
    public void method_7939(int count) {
        this.field_8031 = count;
    }

    /** increment */
    public void method_7933(int amount) {
        method_7939(field_8031 + amount);
    }

    /** decrement */
    public void method_7934(int amount) {
        method_7933(-amount);
    }

    /** split: takes up to amount off this stack into a new one */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_7972();
        split.method_7939(taken);
        method_7934(taken);
        return split;
    }

    /** hasNbt */
    public boolean method_7985() {
        return !method_7960() && field_8040 != null && !field_8040.method_33133();
    }

    /** getNbt */
    public class_2487 method_7969() {
        return field_8040;
    }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(field_8038, field_8031);
        if (field_8040 != null) {
            copy.field_8040 = field_8040.method_10553();
        }
        return copy;
    }

    /** hasGlint */
    public boolean method_7958() {
        return method_7909().method_7886(this);
    }

    /** getMaxUseTime */
    public int method_7935() {
        return method_7909().method_7881(this);
    }

    /** finishUsing: the item's own finish (eating), called when a use runs to the end */
    public class_1799 method_7910(class_1937 world, class_1309 user) {
        return method_7909().method_7861(this, world, user);
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
