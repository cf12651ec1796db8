// Stand-in for Minecraft 1.20.1's CollisionView (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1941 extends class_1922 {
    /** getWorldBorder */
    class_2784 method_8621();

    /** isSpaceEmpty: no colliding block overlaps the box. */
    default boolean method_18026(class_238 box) {
        int minX = (int) Math.floor(box.field_1323);
        int minY = (int) Math.floor(box.field_1322);
        int minZ = (int) Math.floor(box.field_1321);
        int maxX = (int) Math.ceil(box.field_1320) - 1;
        int maxY = (int) Math.ceil(box.field_1325) - 1;
        int maxZ = (int) Math.ceil(box.field_1324) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (method_8320(new class_2338(x, y, z)).method_51366()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
