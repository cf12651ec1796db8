// Stand-in for Minecraft 1.20.1's HostileEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;

public abstract class class_1588 extends class_1314 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        super.attributeDefaults(defaults);
        defaults.put(class_5134.field_23721, 2.0D);
    }

    /** getPathfindingFavor: 0.5 minus the brightness: daylight under the open sky is 1, anywhere else 0 (no block light here) */
    @Override
    public float method_6144(class_2338 pos, class_4538 world) {
        boolean daylit = world instanceof class_1937 lit && lit.method_8530()
                && pos.method_10264() >= world.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
        return daylit ? -0.5F : 0.5F;
    }

    /** isSpawnDark: night, or under cover (below the highest motion-blocking block of the column) */
    public static boolean method_20679(class_5425 world, class_2338 pos, class_5819 random) {
        class_3218 serverWorld = world.method_8410();
        if (!serverWorld.method_8530()) {
            return true;
        }
        return pos.method_10264() < serverWorld.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
    }

    /** canSpawnInDark */
    public static boolean method_20680(class_1299<? extends class_1588> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
        return world.method_8407() != class_1267.field_5801 && method_20679(world, pos, random)
                && class_1308.method_20636(type, world, spawnReason, pos, random);
    }

    /** canSpawnIgnoreLightLevel */
    public static boolean method_20681(class_1299<?> type, class_1936 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
        return world.method_8407() != class_1267.field_5801 && class_1308.method_20636(type, world, spawnReason, pos, random);
    }
}
