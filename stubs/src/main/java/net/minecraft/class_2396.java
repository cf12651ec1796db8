// Stand-in for Minecraft 1.20.1's ParticleType (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
}
