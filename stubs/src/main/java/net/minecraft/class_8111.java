// Stand-in for Minecraft 1.20.1's DamageTypes (not the real game): plain, runs the mod's code.
package net.minecraft;

/** The game's damage type keys (only the ones in use here). */
public final class class_8111 {
    /** OUT_OF_WORLD */
    public static final class_5321<class_8110> field_42347 = of("out_of_world");
    /** GENERIC */
    public static final class_5321<class_8110> field_42348 = of("generic");
    /** MAGIC */
    public static final class_5321<class_8110> field_42349 = of("magic");
    /** FALL */
    public static final class_5321<class_8110> field_42345 = of("fall");
    /** IN_WALL */
    public static final class_5321<class_8110> field_42340 = of("in_wall");
    /** PLAYER_ATTACK */
    public static final class_5321<class_8110> field_42320 = of("player_attack");
    /** MOB_ATTACK */
    public static final class_5321<class_8110> field_42360 = of("mob_attack");
    /** TRIDENT */
    public static final class_5321<class_8110> field_42322 = of("trident");
    /** EXPLOSION */
    public static final class_5321<class_8110> field_42331 = of("explosion");
    /** PLAYER_EXPLOSION */
    public static final class_5321<class_8110> field_42332 = of("player_explosion");
    /** GENERIC_KILL */
    public static final class_5321<class_8110> field_44869 = of("generic_kill");

    private class_8111() {
    }

    private static class_5321<class_8110> of(String id) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960(id));
    }

    /** bootstrap: the game's own types (as its data would define them) */
    static void bootstrap(class_2370<class_8110> registry) {
        registry.add(field_42347, new class_8110("outOfWorld", 0.0F));
        registry.add(field_42348, new class_8110("generic", 0.0F));
        registry.add(field_42349, new class_8110("magic", 0.0F));
        registry.add(field_42345, new class_8110("fall", 0.0F));
        registry.add(field_42340, new class_8110("inWall", 0.0F));
        registry.add(field_42320, new class_8110("player", 0.1F));
        registry.add(field_42360, new class_8110("mob", 0.1F));
        registry.add(field_42322, new class_8110("trident", 0.1F));
        registry.add(field_42331, new class_8110("explosion", class_8110.Scaling.ALWAYS, 0.1F));
        registry.add(field_42332, new class_8110("explosion.player", class_8110.Scaling.ALWAYS, 0.1F));
        registry.add(field_44869, new class_8110("genericKill", 0.0F));
    }
}
