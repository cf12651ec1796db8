// Stand-in for Minecraft 1.20.1's Block (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2248 extends class_4970 {
    private class_2680 field_10646;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        this.field_10646 = new class_2680(this);
    }

    /** getDefaultState */
    public final class_2680 method_9564() {
        return field_10646;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
