// Stand-in for Minecraft 1.20.1's PlayerInventory (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A player's 36 main slots (0-8 the hotbar), 4 armor slots and the off hand; slots 36-39 armor, 40 off hand. */
public class class_1661 implements class_1263, class_1275 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    public int field_7545;

    /**
     * The player is ignored in this stub; the game's inventory keeps it as its owner.
     */
    public class_1661(class_1657 player) {
    }

    /** getMainHandStack */
    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }

    private class_2371<class_1799> listOf(int slot) {
        return slot < 36 ? field_7547 : slot < 40 ? field_7548 : field_7544;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int method_5439() {
        return 41;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot < 0 || slot >= method_5439() ? class_1799.field_8037 : listOf(slot).get(indexIn(slot));
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        return stack.method_7960() ? class_1799.field_8037 : stack.method_7971(amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        listOf(slot).set(indexIn(slot), stack);
    }

    /**
     * Empty in this stub; the game's inventory counts each change here.
     */
    @Override
    public void method_5431() {
    }

    @Override
    public void method_5448() {
        field_7547.clear();
        field_7548.clear();
        field_7544.clear();
    }

    /** writeNbt: each stack with its "Slot": main 0-35, armor 100-103, off hand 150 */
    public class_2499 method_7384(class_2499 list) {
        write(list, field_7547, 0);
        write(list, field_7548, 100);
        write(list, field_7544, 150);
        return list;
    }

    private static void write(class_2499 list, class_2371<class_1799> stacks, int firstSlot) {
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).method_7960()) {
                class_2487 nbt = new class_2487();
                nbt.method_10567("Slot", (byte) (firstSlot + i));
                stacks.get(i).method_7953(nbt);
                list.add(nbt);
            }
        }
    }

    /** readNbt: the list replaces the whole inventory */
    public void method_7397(class_2499 list) {
        method_5448();
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            int slot = nbt.method_10571("Slot") & 255;
            class_1799 stack = class_1799.method_7915(nbt);
            if (stack.method_7960()) {
                continue;
            }
            if (slot < field_7547.size()) {
                field_7547.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + field_7548.size()) {
                field_7548.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + field_7544.size()) {
                field_7544.set(slot - 150, stack);
            }
        }
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43471("container.inventory");
    }
}
