// Stand-in for Minecraft 1.20.1's Hand (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}
