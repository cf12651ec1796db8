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

    /** outOfWorld */
    public class_1282 method_48829() {
        return method_48795(class_8111.field_42347);
    }

    /** magic */
    public class_1282 method_48831() {
        return method_48795(class_8111.field_42349);
    }

    /** fall */
    public class_1282 method_48827() {
        return method_48795(class_8111.field_42345);
    }

    /** inWall */
    public class_1282 method_48822() {
        return method_48795(class_8111.field_42340);
    }

    /** genericKill */
    public class_1282 method_51847() {
        return method_48795(class_8111.field_44869);
    }

    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) {
        return method_48796(class_8111.field_42320, attacker);
    }

    /** mobAttack */
    public class_1282 method_48812(class_1309 attacker) {
        return method_48796(class_8111.field_42360, attacker);
    }

    /** trident */
    public class_1282 method_48799(class_1297 source, class_1297 attacker) {
        return method_48797(class_8111.field_42322, source, attacker);
    }

    /** explosion(source, attacker) */
    public class_1282 method_48819(class_1297 source, class_1297 attacker) {
        return method_48797(attacker != null && source != null ? class_8111.field_42332 : class_8111.field_42331, source, attacker);
    }
}
