// Stand-in for Minecraft 1.20.1's Items (not the real game): plain, runs the mod's code.
package net.minecraft;

/**
 * Only these ten items are registered here, and AIR is a plain item; the game registers every item
 * and makes AIR a block item for the air block.
 */
public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    /** GOLDEN_APPLE */
    public static final class_1792 field_8463 = register("golden_apple", new class_1792(new class_1792.class_1793().food()));
    /** ENCHANTED_GOLDEN_APPLE */
    public static final class_1792 field_8367 = register("enchanted_golden_apple", new class_1792(new class_1792.class_1793().food().glint()));
    /** TOTEM_OF_UNDYING */
    public static final class_1792 field_8288 = register("totem_of_undying", new class_1792(new class_1792.class_1793().method_7889(1)));
    /** IRON_SWORD */
    public static final class_1792 field_8371 = register("iron_sword", new class_1829(3.0F, -2.4F, new class_1792.class_1793()));
    /** IRON_AXE */
    public static final class_1792 field_8475 = register("iron_axe", new class_1743(6.0F, -3.1F, new class_1792.class_1793()));
    /** TRIDENT */
    public static final class_1792 field_8547 = register("trident", new class_1835(new class_1792.class_1793()));
    /** LEATHER_HELMET */
    public static final class_1792 field_8267 = register("leather_helmet", new class_1769(class_1740.field_7897, class_1738.class_8051.field_41934, new class_1792.class_1793()));
    /** IRON_HELMET */
    public static final class_1792 field_8743 = register("iron_helmet", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41934, new class_1792.class_1793()));
    /** IRON_CHESTPLATE */
    public static final class_1792 field_8523 = register("iron_chestplate", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41935, new class_1792.class_1793()));

    private class_1802() {
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
    }
}
