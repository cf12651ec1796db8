// Stand-in for Minecraft 1.20.1's LocalDifficulty (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1266 {
    private final class_1267 field_5797;
    private final float field_5798;

    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
        this.field_5797 = difficulty;
        this.field_5798 = difficulty == class_1267.field_5801 ? 0.0F
                : difficulty.method_5461() * (0.75F + Math.min(0.25F, timeOfDay / 1440000.0F) + Math.min(0.25F, inhabitedTime / 3600000.0F) * moonSize);
    }

    /** getGlobalDifficulty */
    public class_1267 method_5454() {
        return field_5797;
    }

    /** getLocalDifficulty */
    public float method_5457() {
        return field_5798;
    }
}
