// Stand-in for Minecraft 1.20.1's ModelCuboidData (not the real game): plain, runs the mod's code.
package net.minecraft;

public record class_5604(int textureX, int textureY, float offsetX, float offsetY, float offsetZ,
        float sizeX, float sizeY, float sizeZ, class_5605 extraSize, boolean mirror) {
    public class_630.class_628 method_32093(int textureWidth, int textureHeight) {
        return new class_630.class_628(textureX, textureY, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ,
            extraSize.field_27716, extraSize.field_27717, extraSize.field_27718, mirror, textureWidth, textureHeight);
    }
}
