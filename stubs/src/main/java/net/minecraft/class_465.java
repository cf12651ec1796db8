// Stand-in for Minecraft 1.20.1's HandledScreen (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_465<T> extends class_437 {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;

    protected class_465(T handler, class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {
        this.field_2776 = (field_22789 - field_2792) / 2;
        this.field_2800 = (field_22790 - field_2779) / 2;
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** A click inside the background is taken by the screen (slots are not modelled). */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return mouseX >= field_2776 && mouseX < field_2776 + field_2792 && mouseY >= field_2800 && mouseY < field_2800 + field_2779;
    }
}
