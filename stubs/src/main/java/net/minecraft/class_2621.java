// Stand-in for Minecraft 1.20.1's LootableContainerBlockEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_2621 extends class_2624 {
    protected class_2621(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    /** getInvStackList */
    protected abstract class_2371<class_1799> method_11282();

    @Override
    public class_1799 method_5438(int slot) {
        return method_11282().get(slot);
    }

    /** removeStack(slot, amount) */
    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_11282().get(slot);
        if (stack.method_7960() || amount <= 0) {
            return class_1799.field_8037;
        }
        class_1799 taken = stack.method_7971(amount);
        if (!taken.method_7960()) {
            method_5431();
        }
        return taken;
    }

    /** removeStack(slot) */
    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = method_11282().get(slot);
        method_11282().set(slot, class_1799.field_8037);
        return stack;
    }

    /** setStack */
    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Unlike the game, the stack is not cut down to the maximum stack count, and no pending
        // loot table is rolled before the slot is set.
        method_11282().set(slot, stack);
        method_5431();
    }

    /** clear */
    @Override
    public void method_5448() {
        for (int i = 0; i < method_11282().size(); i++) {
            method_11282().set(i, class_1799.field_8037);
        }
    }
}
