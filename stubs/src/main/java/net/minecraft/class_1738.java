// Stand-in for Minecraft 1.20.1's ArmorItem (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    private final class_1741 field_7881;
    private final class_8051 type;

    public class_1738(class_1741 material, class_8051 type, class_1792.class_1793 settings) {
        // This stub fixes the max damage at 1, where the game takes the durability from the
        // material for this armor type.
        super(settings.method_7895(1));
        this.field_7881 = material;
        this.type = type;
    }

    /** getMaterial */
    public class_1741 method_7686() {
        return field_7881;
    }

    @Override
    public class_1304 method_7685() {
        return type.method_48399();
    }

    /** ArmorItem$Type */
    public enum class_8051 {
        /** HELMET */
        field_41934(class_1304.field_6169),
        /** CHESTPLATE */
        field_41935(class_1304.field_6174),
        /** LEGGINGS */
        field_41936(class_1304.field_6172),
        /** BOOTS */
        field_41937(class_1304.field_6166);

        private final class_1304 slot;

        class_8051(class_1304 slot) {
            this.slot = slot;
        }

        /** getEquipmentSlot */
        public class_1304 method_48399() {
            return slot;
        }
    }
}
