// Stand-in for Minecraft 1.20.1's GameOptions (not the real game): plain, runs the mod's code.
package net.minecraft;

/**
 * Only seven key bindings and one flag, unlike Minecraft's GameOptions, which loads options.txt.
 */
public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, "key.categories.movement");
    public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, 69, "key.categories.inventory");
    public boolean field_1842;
}
