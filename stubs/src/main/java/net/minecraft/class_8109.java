// Stand-in for Minecraft 1.20.1's DamageSources (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Ready-made damage sources over the damage type registry of a registry manager. */
public class class_8109 {
    private final class_2378<class_8110> field_42296;

    public class_8109(class_5455 registryManager) {
        this.field_42296 = registryManager.method_30530(class_7924.field_42534);
    }

    /** create */
    public final class_1282 method_48795(class_5321<class_8110> key) {
        return new class_1282(field_42296.method_40290(key));
    }

    /** create */
    public final class_1282 method_48796(class_5321<class_8110> key, class_1297 attacker) {
        return new class_1282(field_42296.method_40290(key), attacker);
    }

    /** create */
    public final class_1282 method_48797(class_5321<class_8110> key, class_1297 source, class_1297 attacker) {
        return new class_1282(field_42296.method_40290(key), source, attacker);
    }

    /** generic */
    public class_1282 method_48830() {
        return method_48795(class_8111.field_42348);
    }

    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) {
        return method_48796(class_8111.field_42320, attacker);
    }

    /** trident */
    public class_1282 method_48799(class_1297 source, class_1297 attacker) {
        return method_48797(class_8111.field_42322, source, attacker);
    }
}
