// Stand-in for Minecraft 1.20.1's EnderDragonSpawnState (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_2876 {
    /** START */
    field_13097
}
