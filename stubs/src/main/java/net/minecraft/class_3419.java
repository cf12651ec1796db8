// Stand-in for Minecraft 1.20.1's SoundCategory (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_3419 {
    /** MASTER */
    field_15250
}
