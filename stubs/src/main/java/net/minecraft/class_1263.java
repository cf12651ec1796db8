// Stand-in for Minecraft 1.20.1's Inventory (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1263 extends class_3829 {
    /** size */
    int method_5439();

    /** getStack */
    class_1799 method_5438(int slot);

    /** removeStack(slot, amount) */
    class_1799 method_5434(int slot, int amount);

    /** removeStack(slot) */
    class_1799 method_5441(int slot);

    /** setStack */
    void method_5447(int slot, class_1799 stack);

    /** markDirty */
    void method_5431();
}
