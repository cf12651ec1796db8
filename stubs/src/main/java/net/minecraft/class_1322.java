// Stand-in for Minecraft 1.20.1's EntityAttributeModifier (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;

public class class_1322 {
    private final double field_6323;
    private final class_1323 field_6324;
    private final String name;
    private final UUID field_6327;

    public class_1322(UUID uuid, String name, double value, class_1323 operation) {
        this.field_6327 = uuid;
        this.name = name;
        this.field_6323 = value;
        this.field_6324 = operation;
    }

    /** getId */
    public UUID method_6189() {
        return field_6327;
    }

    /** getName */
    public String method_6185() {
        return name;
    }

    /** getOperation */
    public class_1323 method_6182() {
        return field_6324;
    }

    /** getValue */
    public double method_6186() {
        return field_6323;
    }

    /** toNbt */
    public class_2487 method_26860() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", name);
        nbt.method_10549("Amount", field_6323);
        nbt.method_10569("Operation", field_6324.method_6191());
        nbt.method_25927("UUID", field_6327);
        return nbt;
    }

    /** fromNbt: null when broken */
    public static class_1322 method_26859(class_2487 nbt) {
        try {
            return new class_1322(nbt.method_25926("UUID"), nbt.method_10558("Name"), nbt.method_10574("Amount"),
                    class_1323.method_6190(nbt.method_10550("Operation")));
        } catch (RuntimeException exception) {
            // A broken tag gives null silently here; the game also logs a warning.
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1322 modifier && modifier.field_6327.equals(field_6327);
    }

    @Override
    public int hashCode() {
        return field_6327.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + field_6323 + ", operation=" + field_6324 + ", name='" + name + "', id=" + field_6327 + "}";
    }

    /** EntityAttributeModifier$Operation */
    public enum class_1323 {
        /** ADDITION */
        field_6328(0),
        /** MULTIPLY_BASE */
        field_6330(1),
        /** MULTIPLY_TOTAL */
        field_6331(2);

        private final int field_6329;

        class_1323(int id) {
            this.field_6329 = id;
        }

        /** getId */
        public int method_6191() {
            return field_6329;
        }

        /** fromId */
        public static class_1323 method_6190(int id) {
            for (class_1323 operation : values()) {
                if (operation.field_6329 == id) {
                    return operation;
                }
            }
            throw new IllegalArgumentException("No operation with value " + id);
        }
    }
}
