// Stand-in for Minecraft 1.20.1's Blocks (not the real game): plain, runs the mod's code.
package net.minecraft;

/**
 * Registers only seven blocks, unlike the game's Blocks, and binds the bed tag at registration,
 * where the game binds block tags only when data packs load.
 */
public final class class_2246 {
    /** AIR */
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_26250()));
    /** STONE */
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637()));
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = register("grass_block", new class_2248(class_4970.class_2251.method_9637()));
    /** DIRT */
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637()));
    /** BEDROCK */
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.method_9637()));
    /** CHEST */
    public static final class_2248 field_10034 = register("chest", new class_2281(class_4970.class_2251.method_9637()));
    /** WHITE_BED */
    public static final class_2248 field_10120 = register("white_bed", new class_2244(class_4970.class_2251.method_9637()), class_3481.field_16443);

    private class_2246() {
    }

    @SafeVarargs
    private static class_2248 register(String id, class_2248 block, class_6862<class_2248>... tags) {
        class_2378.method_10230(class_7923.field_41175, new class_2960(id), block);
        if (tags.length > 0) {
            ((class_6880.class_6883<class_2248>) class_7923.field_41175.method_47983(block)).method_40235(java.util.List.of(tags));
        }
        return block;
    }
}
