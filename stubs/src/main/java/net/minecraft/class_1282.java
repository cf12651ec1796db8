// Stand-in for Minecraft 1.20.1's DamageSource (not the real game): plain, runs the mod's code.
package net.minecraft;

/** What hurt an entity: the damage type, the direct source and the attacker, or a position. */
public class class_1282 {
    private final class_6880<class_8110> field_42291;
    private final class_1297 field_42292;
    private final class_1297 field_42293;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.field_42291 = type;
        this.field_42292 = attacker;
        this.field_42293 = source;
    }

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
        this(type, source, attacker, null);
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
