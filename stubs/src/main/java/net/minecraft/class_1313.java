// Stand-in for Minecraft 1.20.1's MovementType (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1313 {
    /** SELF */
    field_6308,
    /** PLAYER */
    field_6305,
    /** PISTON */
    field_6310,
    /** SHULKER_BOX */
    field_6306,
    /** SHULKER */
    field_6309
}
