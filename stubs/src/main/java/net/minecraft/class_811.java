// Stand-in for Minecraft 1.20.1's ModelTransformationMode (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_811 {
    field_4323,
    field_4320
}
