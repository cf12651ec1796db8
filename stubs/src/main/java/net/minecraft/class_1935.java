// Stand-in for Minecraft 1.20.1's ItemConvertible (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1935 {
    /** asItem */
    class_1792 method_8389();
}
