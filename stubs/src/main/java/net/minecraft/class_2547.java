// Stand-in for Minecraft 1.20.1's PacketListener (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2547 {
}
