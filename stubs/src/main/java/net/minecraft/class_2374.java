// Stand-in for Minecraft 1.20.1's Position (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2374 {
    /** getX */
    double method_10216();

    /** getY */
    double method_10214();

    /** getZ */
    double method_10215();
}
