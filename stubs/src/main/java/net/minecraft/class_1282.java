// Stand-in for Minecraft 1.20.1's DamageSource (not the real game): plain, runs the mod's code.
package net.minecraft;

/** What hurt an entity: the damage type, the direct source and the attacker, or a position. */
public class class_1282 {
    private final class_6880<class_8110> field_42291;
    private final class_1297 field_42292;
    private final class_1297 field_42293;
    private final class_243 field_42294;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.field_42291 = type;
        this.field_42292 = attacker;
        this.field_42293 = source;
        this.field_42294 = position;
    }

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
        this(type, source, attacker, null);
    }

    public class_1282(class_6880<class_8110> type, class_243 position) {
        this(type, null, null, position);
    }

    public class_1282(class_6880<class_8110> type, class_1297 attacker) {
        this(type, attacker, attacker);
    }

    public class_1282(class_6880<class_8110> type) {
        this(type, null, null, null);
    }

    /** isIndirect */
    public boolean method_48790() {
        return field_42292 != field_42293;
    }

    /** getSource: the entity that hit directly (the arrow, the trident, the attacker itself) */
    public class_1297 method_5526() {
        return field_42293;
    }

    /** getAttacker */
    public class_1297 method_5529() {
        return field_42292;
    }

    /** getName */
    public String method_5525() {
        return method_48792().comp_1242();
    }

    /** getExhaustion */
    public float method_5528() {
        return method_48792().comp_1244();
    }

    /** getPosition */
    public class_243 method_5510() {
        if (field_42294 != null) {
            return field_42294;
        }
        return field_42293 != null ? field_42293.method_19538() : null;
    }

    /** getStoredPosition */
    public class_243 method_48791() {
        return field_42294;
    }

    /** isSourceCreativePlayer */
    public boolean method_5530() {
        return field_42292 instanceof class_1657 player && player.method_31549().field_7477;
    }

    /** getDeathMessage */
    public class_2561 method_5506(class_1309 killed) {
        String key = "death.attack." + method_5525();
        if (field_42292 == null && field_42293 == null) {
            return class_2561.method_43469(key, killed.method_5476());
        }
        class_2561 killer = field_42292 == null ? field_42293.method_5476() : field_42292.method_5476();
        return class_2561.method_43469(key, killed.method_5476(), killer);
    }

    /** isIn */
    public boolean method_48789(class_6862<class_8110> tag) {
        return field_42291.method_40220(tag);
    }

    /** isOf */
    public boolean method_49708(class_5321<class_8110> typeKey) {
        return field_42291.method_40225(typeKey);
    }

    /** getType */
    public class_8110 method_48792() {
        return field_42291.comp_349();
    }

    /** getTypeRegistryEntry */
    public class_6880<class_8110> method_48793() {
        return field_42291;
    }

    @Override
    public String toString() {
        return "DamageSource (" + method_48792().comp_1242() + ")";
    }
}
