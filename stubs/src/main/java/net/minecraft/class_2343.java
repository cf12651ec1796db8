// Stand-in for Minecraft 1.20.1's BlockEntityProvider (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2343 {
    /** createBlockEntity */
    class_2586 method_10123(class_2338 pos, class_2680 state);
}
