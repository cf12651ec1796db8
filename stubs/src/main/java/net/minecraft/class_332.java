// Stand-in for Minecraft 1.20.1's DrawContext (not the real game): plain, records what a frame draws.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector4f;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    /** Every draw call of this context, in order. */
    public final List<Call> calls = new ArrayList<>();

    /**
     * One draw call; x1..y2 are the corners after the matrix stack (GUI pixels), u/v the texture's source corner,
     * color is ARGB (for a texture: the shader colour), text is the drawn string, blend tells whether blending was on.
     */
    public record Call(String kind, class_2960 texture, String text, float x1, float y1, float x2, float y2, int z,
            float u, float v, int color, boolean blend) {
    }

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    private void record(String kind, class_2960 texture, String text, int x1, int y1, int x2, int y2, int z, float u, float v, int color) {
        Vector4f a = matrices.method_23760().method_23761().transform(new Vector4f(x1, y1, z, 1.0F));
        Vector4f b = matrices.method_23760().method_23761().transform(new Vector4f(x2, y2, z, 1.0F));
        calls.add(new Call(kind, texture, text, a.x(), a.y(), b.x(), b.y(), z, u, v, color, RenderSystem.isBlendEnabled()));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        method_51737(x1, y1, x2, y2, 0, color);
    }

    public void method_51737(int x1, int y1, int x2, int y2, int z, int color) {
        record("fill", null, null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), z, 0.0F, 0.0F, color);
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        float[] c = RenderSystem.getShaderColor();
        int color = (int) (c[3] * 255.0F) << 24 | (int) (c[0] * 255.0F) << 16 | (int) (c[1] * 255.0F) << 8 | (int) (c[2] * 255.0F);
        record("texture", texture, null, x, y, x + width, y + height, 0, u, v, color);
    }

    public void method_25302(class_2960 texture, int x, int y, int u, int v, int width, int height) {
        method_25293(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        String string = text.getString();
        int width = textRenderer.method_27525(text);
        record(shadow ? "text_shadow" : "text", null, string, x, y, x + width, y + textRenderer.field_2000, 0, 0.0F, 0.0F, color);
        return x + width + (shadow ? 1 : 0);
    }
}
