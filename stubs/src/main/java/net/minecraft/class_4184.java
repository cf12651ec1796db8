// Stand-in for Minecraft 1.20.1's Camera (not the real game): plain, runs the mod's code.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 field_18712 = class_243.field_1353;
    private final Vector3f field_18714 = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f field_18715 = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f field_18716 = new Vector3f(1.0F, 0.0F, 0.0F);
    private float field_18717;
    private float field_18718;
    private final Quaternionf field_21518 = new Quaternionf(0.0F, 0.0F, 0.0F, 1.0F);

    /** Follows the focused entity: its eye position and its look angles at this partial tick. */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        // thirdPerson and inverseView are ignored, so the view stays at the eyes, unlike the
        // game's third-person camera.
        method_19325(focusedEntity.method_5705(tickDelta), focusedEntity.method_5695(tickDelta));
        class_243 pos = focusedEntity.method_30950(tickDelta);
        // Adds standing eye height directly; the game eases eye-height changes between ticks.
        method_19327(pos.field_1352, pos.field_1351 + focusedEntity.method_5751(), pos.field_1350);
    }

    protected void method_19325(float yaw, float pitch) {
        this.field_18717 = pitch;
        this.field_18718 = yaw;
        field_21518.rotationYXZ(-yaw * (float) (Math.PI / 180.0), pitch * (float) (Math.PI / 180.0), 0.0F);
        field_18714.set(0.0F, 0.0F, 1.0F).rotate(field_21518);
        field_18715.set(0.0F, 1.0F, 0.0F).rotate(field_21518);
        field_18716.set(1.0F, 0.0F, 0.0F).rotate(field_21518);
    }

    protected void method_19327(double x, double y, double z) {
        method_19322(new class_243(x, y, z));
    }

    protected void method_19322(class_243 pos) {
        this.field_18712 = pos;
    }

    public class_243 method_19326() {
        return field_18712;
    }

    public float method_19329() {
        return field_18717;
    }

    public float method_19330() {
        return field_18718;
    }
}
