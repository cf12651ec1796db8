// Stand-in for Minecraft 1.20.1's DefaultSkinHelper (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final class_2960[] SKINS = new class_2960[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = new class_2960("minecraft", "textures/entity/player/slim/" + NAMES[i] + ".png");
            SKINS[i + NAMES.length] = new class_2960("minecraft", "textures/entity/player/wide/" + NAMES[i] + ".png");
        }
    }

    public static class_2960 method_4649() {
        return SKINS[NAMES.length + 6];
    }

    public static class_2960 method_4648(UUID uuid) {
        return SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)];
    }
}
