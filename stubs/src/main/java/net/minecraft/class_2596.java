// Stand-in for Minecraft 1.20.1's Packet (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A packet. The stand-in hands packet objects over directly (one JVM), so only apply is needed. */
public interface class_2596<T extends class_2547> {
    /** apply: the receiving side's handler for this packet */
    void method_11054(T listener);
}
