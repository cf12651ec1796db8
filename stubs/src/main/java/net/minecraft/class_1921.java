// Stand-in for Minecraft 1.20.1's RenderLayer (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A layer here is only a name and a texture; the game's layers also carry a shader, a vertex
 * format and render state.
 */
public class class_1921 {
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();
    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    private static class_1921 of(String name, class_2960 texture) {
        return LAYERS.computeIfAbsent(name + "|" + texture, key -> new class_1921(name, texture));
    }

    public static class_1921 method_23580(class_2960 texture) {
        return of("entity_translucent", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public static class_1921 method_25448(class_2960 texture) {
        return of("armor_cutout_no_cull", texture);
    }

    /** getItemEntityTranslucentCull (the game passes the block atlas; the stand-in item renderer, the item's texture) */
    public static class_1921 method_29379(class_2960 texture) {
        return of("item_entity_translucent_cull", texture);
    }

    public static class_1921 method_27949() {
        return of("armor_entity_glint", new class_2960("minecraft", "textures/misc/enchanted_glint_entity.png"));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
