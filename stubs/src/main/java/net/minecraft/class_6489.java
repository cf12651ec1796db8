// Stand-in for Minecraft 1.20.1's GameVersion (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_6489 {
    /** getSaveVersion */
    class_6595 method_37912();
}
