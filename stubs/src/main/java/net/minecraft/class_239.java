// Stand-in for Minecraft 1.20.1's HitResult (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_239 {
    protected class_239(class_243 pos) {
    }

    /** getType */
    public abstract class_240 method_17783();

    /** HitResult$Type */
    public enum class_240 {
        /** MISS */
        field_1333,
        /** BLOCK */
        field_1332,
        /** ENTITY */
        field_1331
    }
}
