// Stand-in for Minecraft 1.20.1's RaycastContext (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_3959 {
    private final class_243 field_17553;
    private final class_243 field_17554;
    private final class_3960 field_17555;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.field_17553 = start;
        this.field_17554 = end;
        this.field_17555 = shapeType;
    }

    /** getStart */
    public class_243 method_17750() {
        return field_17553;
    }

    /** getEnd */
    public class_243 method_17747() {
        return field_17554;
    }

    /** Stand-in: does the ray stop at this block (every shape type treats a colliding block as a full cube). */
    public boolean hits(class_2680 state) {
        return field_17555 == class_3960.field_17559 ? !state.method_26215() : state.method_51366();
    }

    /** RaycastContext$ShapeType */
    public enum class_3960 {
        /** COLLIDER */
        field_17558,
        /** OUTLINE */
        field_17559,
        /** VISUAL */
        field_23142,
        /** FALLDAMAGE_RESETTING */
        field_36338
    }

    /** RaycastContext$FluidHandling */
    public enum class_242 {
        /** NONE */
        field_1348,
        /** SOURCE_ONLY */
        field_1347,
        /** ANY */
        field_1345,
        /** WATER */
        field_36336
    }
}
