// Stand-in for Minecraft 1.20.1's ModifiableWorld (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1945 {
    /** setBlockState(pos, state, flags, maxUpdateDepth) */
    boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth);

    /** setBlockState(pos, state, flags) */
    default boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_30092(pos, state, flags, 512);
    }

    /** spawnEntity */
    default boolean method_8649(class_1297 entity) {
        return false;
    }
}
