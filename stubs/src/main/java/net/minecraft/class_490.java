// Stand-in for Minecraft 1.20.1's InventoryScreen (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_490 extends class_465<class_1657> {
    private static final class_2960 BACKGROUND_TEXTURE = new class_2960("minecraft", "textures/gui/container/inventory.png");

    public class_490(class_1657 player) {
        super(player, class_2561.method_43471("container.crafting"));
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        // Only the background is drawn; the game's screen also draws the player model.
        context.method_25302(BACKGROUND_TEXTURE, field_2776, field_2800, 0, 0, field_2792, field_2779);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }
}
