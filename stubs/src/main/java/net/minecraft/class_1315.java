// Stand-in for Minecraft 1.20.1's EntityData (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Data passed from one member of a spawned group to the next. */
public interface class_1315 {
}
