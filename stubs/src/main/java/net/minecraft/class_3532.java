// Stand-in for Minecraft 1.20.1's MathHelper (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /** sin */
    public static float method_15374(float value) {
        // Exact Math.sin here; the game's MathHelper reads a lookup table instead, so its values
        // can differ slightly.
        return (float) Math.sin(value);
    }

    /** cos */
    public static float method_15362(float value) {
        // Exact as well, unlike the game's table-based cosine.
        return (float) Math.cos(value);
    }

    /** floor */
    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    /** ceil */
    public static int method_15386(float value) {
        return (int) Math.ceil(value);
    }

    /** clamp */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp */
    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees: into [-180, 180) */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** lerp */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerpAngleDegrees: the short way round */
    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }

}
