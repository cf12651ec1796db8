// Stand-in for Minecraft 1.20.1's Heightmap (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2902 {
    /** Heightmap$Type: which blocks count for the top. */
    public enum class_2903 {
        /** WORLD_SURFACE_WG */
        field_13194,
        /** WORLD_SURFACE */
        field_13202,
        /** OCEAN_FLOOR_WG */
        field_13195,
        /** OCEAN_FLOOR */
        field_13200,
        /** MOTION_BLOCKING */
        field_13197,
        /** MOTION_BLOCKING_NO_LEAVES */
        field_13203;

        /** Stand-in: does this block count for this heightmap. */
        public boolean counts(class_2680 state) {
            return switch (this) {
                case field_13194, field_13202 -> !state.method_26215();
                default -> state.method_51366();
            };
        }
    }
}
