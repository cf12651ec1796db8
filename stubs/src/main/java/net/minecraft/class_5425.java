// Stand-in for Minecraft 1.20.1's ServerWorldAccess (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5425 extends class_1936 {
    /** toServerWorld */
    class_3218 method_8410();

    /** spawnEntityAndPassengers */
    default void method_30771(class_1297 entity) {
        entity.method_24204().forEach(this::method_8649);
    }
}
