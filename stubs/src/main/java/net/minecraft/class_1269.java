// Stand-in for Minecraft 1.20.1's ActionResult (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1269 {
    /** SUCCESS */
    field_5812,
    /** CONSUME */
    field_21466,
    /** PASS */
    field_5811,
    /** FAIL */
    field_5814;
}
