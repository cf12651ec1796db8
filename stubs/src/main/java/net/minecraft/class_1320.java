// Stand-in for Minecraft 1.20.1's EntityAttribute (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An attribute with its default and (as the game's clamped attributes do) its range. */
public class class_1320 {
    private final double field_23697;
    private final double min;
    private final double max;

    /** As the game's ClampedEntityAttribute. */
    public class_1320(String translationKey, double fallback, double min, double max) {
        this.field_23697 = fallback;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue */
    public double method_6169() {
        return field_23697;
    }

    /** clamp */
    public double method_6165(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
