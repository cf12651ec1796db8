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
        public static final class_7182 field_37888 = class_630::method_41924;
    }

    public static class class_7181 {
        public static final class_7180 field_37884 = (dest, delta, keyframes, start, end, scale) ->
            keyframes[start].comp_601().lerp(keyframes[end].comp_601(), delta, dest).mul(scale);
        public static final class_7180 field_37885 = (dest, delta, keyframes, start, end, scale) -> {
            Vector3f p0 = keyframes[Math.max(0, start - 1)].comp_601();
            Vector3f p1 = keyframes[start].comp_601();
            Vector3f p2 = keyframes[end].comp_601();
            Vector3f p3 = keyframes[Math.min(keyframes.length - 1, end + 1)].comp_601();
            return dest.set(catmullRom(delta, p0.x(), p1.x(), p2.x(), p3.x()) * scale,
                catmullRom(delta, p0.y(), p1.y(), p2.y(), p3.y()) * scale,
                catmullRom(delta, p0.z(), p1.z(), p2.z(), p3.z()) * scale);
        };

        private static float catmullRom(float t, float p0, float p1, float p2, float p3) {
            return 0.5F * (2.0F * p1 + (p2 - p0) * t + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t * t
                + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t * t * t);
        }
    }
}
