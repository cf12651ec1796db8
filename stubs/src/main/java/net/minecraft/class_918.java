// Stand-in for Minecraft 1.20.1's ItemRenderer (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_918 {
    public record ItemModel(class_1792 item) implements class_1087 {
    }

    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return new ItemModel(stack.method_7909());
    }

    public void method_23179(class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
    }

    public static class_4588 method_27952(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        class_4588 base = provider.getBuffer(layer);
        if (!glint) {
            return base;
        }
        class_4588 glintBuffer = provider.getBuffer(class_1921.method_27949());
        return (x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz) -> {
            glintBuffer.method_23919(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
            base.method_23919(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        };
    }
}
