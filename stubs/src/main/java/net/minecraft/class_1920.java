// Stand-in for Minecraft 1.20.1's BlockRenderView (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Light here: sky light 15 where the sky is open above, else 0; no block light sources. */
public interface class_1920 extends class_1922 {
    /** getLightLevel(type, pos) */
    int method_8314(class_1944 type, class_2338 pos);

    /** getBaseLightLevel: the brighter of block light and sky light dimmed by the ambient darkness. */
    default int method_22335(class_2338 pos, int ambientDarkness) {
        return Math.max(method_8314(class_1944.field_9282, pos), method_8314(class_1944.field_9284, pos) - ambientDarkness);
    }

    /** isSkyVisible */
    default boolean method_8311(class_2338 pos) {
        return method_8314(class_1944.field_9284, pos) >= 15;
    }
}
