// Stand-in for Minecraft 1.20.1's WorldView (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    /** getDimension */
    class_2874 method_8597();

    /** isClient */
    boolean method_8608();

    /** getTopY(heightmap, x, z): one above the highest block the heightmap counts. */
    int method_8624(class_2902.class_2903 heightmap, int x, int z);

    /** getTopPosition */
    default class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    /** getBiome */
    class_6880<class_1959> method_23753(class_2338 pos);

    /** getRegistryManager */
    class_5455 method_30349();
}
