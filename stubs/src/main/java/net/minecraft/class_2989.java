// Stand-in for Minecraft 1.20.1's ServerAdvancementLoader (not the real game): plain, runs the mod's code.
package net.minecraft;

/** The server's loaded advancements; the stand-in loads no data-pack advancements. */
public class class_2989 {
}
