// Stand-in for Minecraft 1.20.1's TntEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

/** Primed TNT: falls, slows down, and explodes when its fuse runs out. */
public class class_1541 extends class_1297 {
    private static final class_2940<Integer> field_7197 = class_2945.method_12791(class_1541.class, class_2943.field_13327);

    public class_1541(class_1299<? extends class_1541> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        field_6011.method_12784(field_7197, 80);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_5740()) {
            method_18799(method_18798().method_1031(0.0D, -0.04D, 0.0D));
        }
        method_5784(class_1313.field_6308, method_18798());
        method_18799(method_18798().method_1021(0.98D));
        if (method_24828()) {
            method_18799(new class_243(method_18798().field_1352 * 0.7D, method_18798().field_1351 * -0.5D, method_18798().field_1350 * 0.7D));
        }
        int fuse = method_6969() - 1;
        method_6967(fuse);
        // When the fuse is still above zero, this stub does nothing more, unlike the game, which
        // then also updates the water state and shows smoke particles on the client.
        if (fuse <= 0) {
            method_31472();
            if (!method_37908().method_8608()) {
                method_37908().method_8437(this, method_23317(), method_23318() + method_17682() * 0.0625D, method_23321(), 4.0F, class_1937.class_7867.field_40891);
            }
        }
    }

    /** setFuse */
    public void method_6967(int fuse) {
        field_6011.method_12778(field_7197, fuse);
    }

    /** getFuse */
    public int method_6969() {
        return field_6011.method_12789(field_7197);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10575("Fuse", (short) method_6969());
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        method_6967(nbt.method_10568("Fuse"));
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }
}
