// Stand-in for Minecraft 1.20.1's AnimationHelper (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public class class_7187 {
    /** Samples every bone's keyframes at the running time and adds the result onto the model's parts. */
    public static void method_41827(class_5597<?> model, class_7184 animation, long runningTime, float scale, Vector3f tempVec) {
        float seconds = method_41826(animation, runningTime);
        for (Map.Entry<String, List<class_7179>> entry : animation.comp_599().entrySet()) {
            model.method_41909(entry.getKey()).ifPresent(part -> {
                for (class_7179 transformation : entry.getValue()) {
                    class_7186[] keyframes = transformation.comp_595();
                    int next = 0;
                    while (next < keyframes.length && keyframes[next].comp_600() < seconds) {
                        next++;
                    }
                    int start = Math.max(0, next - 1);
                    int end = Math.min(keyframes.length - 1, start + 1);
                    float delta = 0.0F;
                    if (end != start) {
                        float span = keyframes[end].comp_600() - keyframes[start].comp_600();
                        delta = Math.max(0.0F, Math.min(1.0F, (seconds - keyframes[start].comp_600()) / span));
                    }
                    keyframes[end].comp_602().apply(tempVec, delta, keyframes, start, end, scale);
                    transformation.comp_594().apply(part, tempVec);
                }
            });
        }
    }

    private static float method_41826(class_7184 animation, long runningTime) {
        float seconds = runningTime / 1000.0F;
        return animation.comp_598() ? seconds % animation.comp_597() : seconds;
    }

    public static Vector3f method_41823(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f method_41829(float x, float y, float z) {
        return new Vector3f(x * (float) (Math.PI / 180.0), y * (float) (Math.PI / 180.0), z * (float) (Math.PI / 180.0));
    }
}
