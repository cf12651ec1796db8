// Stand-in for Minecraft 1.20.1's LightType (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1944 {
    /** SKY */
    field_9284,
    /** BLOCK */
    field_9282
}
