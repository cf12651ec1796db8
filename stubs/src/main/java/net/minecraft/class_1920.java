// Stand-in for Minecraft 1.20.1's BlockRenderView (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Light here: sky light 15 where the sky is open above, else 0; no block light sources. */
public interface class_1920 extends class_1922 {
}
