// Stand-in for Minecraft 1.20.1's EquipmentSlot (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1304 {
    /** MAINHAND */
    field_6173(class_1305.field_6177, 0, "mainhand"),
    /** OFFHAND */
    field_6171(class_1305.field_6177, 1, "offhand"),
    /** FEET */
    field_6166(class_1305.field_6178, 0, "feet"),
    /** LEGS */
    field_6172(class_1305.field_6178, 1, "legs"),
    /** CHEST */
    field_6174(class_1305.field_6178, 2, "chest"),
    /** HEAD */
    field_6169(class_1305.field_6178, 3, "head");

    private final class_1305 type;
    private final int entityId;
    private final String name;

    class_1304(class_1305 type, int entityId, String name) {
        this.type = type;
        this.entityId = entityId;
        this.name = name;
    }

    /** getEntitySlotId */
    public int method_5927() {
        return entityId;
    }

    /** isArmorSlot */
    public boolean method_46643() {
        return type == class_1305.field_6178;
    }

    /** EquipmentSlot$Type */
    public enum class_1305 {
        /** HAND */
        field_6177,
        /** ARMOR */
        field_6178
    }
}
