// Stand-in for Minecraft 1.20.1's HeightLimitView (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5539 {
    /** getTopY: one above the highest block. */
    int method_31600();

    /** getBottomY */
    int method_31607();
}
