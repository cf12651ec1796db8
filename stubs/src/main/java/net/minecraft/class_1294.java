// Stand-in for Minecraft 1.20.1's StatusEffects (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_1294 {
    /** WEAKNESS */
    public static final class_1291 field_5911 = register("weakness", new class_1291(class_4081.field_18272, 4738376)
            .method_5566(class_5134.field_23721, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0D, class_1322.class_1323.field_6328));
    /** NAUSEA */
    public static final class_1291 field_5916 = register("nausea", new class_1291(class_4081.field_18272, 5578058));

    private class_1294() {
    }

    private static class_1291 register(String id, class_1291 effect) {
        return class_2378.method_10230(class_7923.field_41174, new class_2960(id), effect);
    }

    /** Makes sure the game's effects are registered (so they come first in the registry). */
    static void ensureRegistered() {
        // Calling this initializes the class, which registers the effects above.
    }
}
