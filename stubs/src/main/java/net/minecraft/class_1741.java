// Stand-in for Minecraft 1.20.1's ArmorMaterial (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1741 {
    /** getName */
    String method_7694();
}
