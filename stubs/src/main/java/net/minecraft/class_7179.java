// Stand-in for Minecraft 1.20.1's animation Transformation (not the real game): plain, runs the mod's code.
package net.minecraft;

import org.joml.Vector3f;

public record class_7179(class_7182 comp_594, class_7186... comp_595) {
    public interface class_7182 {
        void apply(class_630 part, Vector3f vec);
    }

    public interface class_7180 {
        Vector3f apply(Vector3f dest, float delta, class_7186[] keyframes, int start, int end, float scale);
    }

    public static class class_7183 {
        public static final class_7182 field_37886 = class_630::method_41920;
        public static final class_7182 field_37887 = class_630::method_41922;
    }

    /**
     * Only linear interpolation is given in this stub; Minecraft also has a cubic one.
     */
    public static class class_7181 {
        public static final class_7180 field_37884 = (dest, delta, keyframes, start, end, scale) ->
            keyframes[start].comp_601().lerp(keyframes[end].comp_601(), delta, dest).mul(scale);
    }
}
