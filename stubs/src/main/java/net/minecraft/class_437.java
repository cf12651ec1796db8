// Stand-in for Minecraft 1.20.1's Screen (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_437 {
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }
}
