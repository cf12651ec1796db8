// Stand-in for Minecraft 1.20.1's StatusEffectCategory (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_4081 {
    /** BENEFICIAL */
    field_18271,
    /** HARMFUL */
    field_18272,
    /** NEUTRAL */
    field_18273
}
