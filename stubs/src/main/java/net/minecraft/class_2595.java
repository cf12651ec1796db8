// Stand-in for Minecraft 1.20.1's ChestBlockEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2595 extends class_2621 {
    private class_2371<class_1799> field_11927 = class_2371.method_10213(27, class_1799.field_8037);

    public class_2595(class_2338 pos, class_2680 state) {
        super(class_2591.field_11914, pos, state);
    }

    @Override
    public int method_5439() {
        return 27;
    }

    @Override
    protected class_2371<class_1799> method_11282() {
        return field_11927;
    }

    /** Items: a list of stacks with their Slot, as the game writes it. */
    @Override
    public void method_11014(class_2487 nbt) {
        // Items are read in every case here, while the game first checks for a LootTable key and
        // reads Items only when there is none.
        super.method_11014(nbt);
        field_11927 = class_2371.method_10213(method_5439(), class_1799.field_8037);
        class_2499 items = nbt.method_10554("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            class_2487 item = items.method_10602(i);
            int slot = item.method_10571("Slot") & 255;
            if (slot < field_11927.size()) {
                field_11927.set(slot, class_1799.method_7915(item));
            }
        }
    }

    @Override
    protected void method_11007(class_2487 nbt) {
        // A loot table is never written here; in the game a set LootTable replaces the Items list
        // in the output.
        super.method_11007(nbt);
        class_2499 items = new class_2499();
        for (int slot = 0; slot < field_11927.size(); slot++) {
            class_1799 stack = field_11927.get(slot);
            if (!stack.method_7960()) {
                class_2487 item = new class_2487();
                item.method_10567("Slot", (byte) slot);
                stack.method_7953(item);
                items.add(item);
            }
        }
        nbt.method_10566("Items", items);
    }
}
