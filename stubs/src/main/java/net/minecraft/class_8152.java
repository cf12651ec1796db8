// Stand-in for Minecraft 1.20.1's Targeter (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_8152 {
    /** getTarget */
    class_1309 method_5968();
}
