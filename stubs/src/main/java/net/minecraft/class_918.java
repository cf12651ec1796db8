// Stand-in for Minecraft 1.20.1's ItemRenderer (not the real game): plain, runs the mod's code.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class class_918 {
    public record ItemModel(class_1792 item) implements class_1087 {
    }

    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return new ItemModel(stack.method_7909());
    }

    /**
     * renderItem: the item's model is drawn as its sprite, one square a block wide centred on the given transform, into
     * the item layer of the item's texture, so a frame's vertices show which item was drawn where.
     */
    public void method_23179(class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
        if (stack.method_7960() || !(model instanceof ItemModel itemModel)) {
            return;
        }
        class_2960 id = class_7923.field_41178.method_10221(itemModel.item());
        class_2960 texture = new class_2960(id.method_12836(), "textures/item/" + id.method_12832() + ".png");
        class_4588 vertices = method_27952(vertexConsumers, class_1921.method_29379(texture), true, stack.method_7958());
        Matrix4f position = matrices.method_23760().method_23761();
        Vector3f normal = matrices.method_23760().method_23762().transform(new Vector3f(0.0F, 0.0F, 1.0F));
        for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
            Vector4f p = position.transform(new Vector4f(corner[0] - 0.5F, corner[1] - 0.5F, 0.0F, 1.0F));
            vertices.method_23919(p.x(), p.y(), p.z(), 1.0F, 1.0F, 1.0F, 1.0F, corner[0], 1 - corner[1], overlay, light,
                normal.x(), normal.y(), normal.z());
        }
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
