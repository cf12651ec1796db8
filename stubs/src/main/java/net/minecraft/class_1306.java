// Stand-in for Minecraft 1.20.1's Arm (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1306 {
    /** LEFT */
    field_6182,
    /** RIGHT */
    field_6183
}
