// Stand-in for Minecraft 1.20.1's Biome (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.function.Supplier;

public final class class_1959 {
    /** The one biome of the stand-in's worlds: every registered mob type spawns in it by its spawn group. */
    public static final class_1959 PLAINS = new class_1959(class_5483::fromRegisteredTypes);

    private final Supplier<class_5483> spawnSettingsFactory;
    private class_5483 field_26395;

    class_1959(Supplier<class_5483> spawnSettings) {
        this.spawnSettingsFactory = spawnSettings;
    }

    /** getSpawnSettings */
    public synchronized class_5483 method_30966() {
        if (field_26395 == null) {
            field_26395 = spawnSettingsFactory.get();
        }
        return field_26395;
    }
}
