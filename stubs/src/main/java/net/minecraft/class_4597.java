// Stand-in for Minecraft 1.20.1's VertexConsumerProvider (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Keeps every vertex given to it, per render layer, so a frame can be read back. */
    class class_4598 implements class_4597 {
        /** One float[] per vertex: x, y, z, red, green, blue, alpha, u, v, normal x, y, z (world space). */
        public final Map<class_1921, List<float[]>> vertices = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            List<float[]> list = vertices.computeIfAbsent(layer, key -> new ArrayList<>());
            return (x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz) ->
                list.add(new float[] {x, y, z, r, g, b, a, u, v, nx, ny, nz});
        }
    }
}
