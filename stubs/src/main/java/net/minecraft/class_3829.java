// Stand-in for Minecraft 1.20.1's Clearable (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_3829 {
    /** clear */
    void method_5448();
}
