// Stand-in for Minecraft 1.20.1's PlayerScreenHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1723 extends class_1703 {
    public final boolean field_7827;
    private final class_1657 field_7828;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(0);
        this.field_7827 = onServer;
        this.field_7828 = owner;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
