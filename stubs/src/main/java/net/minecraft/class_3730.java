// Stand-in for Minecraft 1.20.1's SpawnReason (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_3730 {
    /** NATURAL */
    field_16459,
    /** COMMAND */
    field_16462,
    /** SPAWN_EGG */
    field_16465,
    /** CHUNK_GENERATION */
    field_16472,
    /** EVENT */
    field_16467
}
