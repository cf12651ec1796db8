// Stand-in for Minecraft 1.20.1's TrackedDataHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

/** How one kind of tracked value is copied (the game also writes and reads it on the network). */
public interface class_2941<T> {
    /** copy */
    default T method_12714(T value) {
        return value;
    }

    /** create */
    default class_2940<T> method_12717(int id) {
        return new class_2940<>(id, this);
    }
}
