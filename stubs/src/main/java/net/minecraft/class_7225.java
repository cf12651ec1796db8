// Stand-in for Minecraft 1.20.1's RegistryWrapper (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_7225<T> extends class_7871<T> {
    /** RegistryWrapper$Impl */
    interface class_7226<T> extends class_7225<T> {
    }
}
