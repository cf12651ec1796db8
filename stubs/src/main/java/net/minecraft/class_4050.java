// Stand-in for Minecraft 1.20.1's EntityPose (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_4050 {
    /** STANDING */
    field_18076,
    /** SLEEPING */
    field_18078,
    /** CROUCHING */
    field_18081,
    /** DYING */
    field_18082
}
