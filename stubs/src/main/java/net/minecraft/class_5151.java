// Stand-in for Minecraft 1.20.1's Equipment (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5151 {
    /** getSlotType */
    class_1304 method_7685();
}
