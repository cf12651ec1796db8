// Stand-in for Minecraft 1.20.1's TridentEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A thrown trident (the game's projectile flight is not modelled: it moves by its velocity). */
public class class_1685 extends class_1297 {
    private class_1799 field_7650 = new class_1799(class_1802.field_8547);

    public class_1685(class_1299<? extends class_1685> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        method_5784(class_1313.field_6308, method_18798());
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10566("Trident", field_7650.method_7953(new class_2487()));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10573("Trident", 10)) {
            field_7650 = class_1799.method_7915(nbt.method_10562("Trident"));
        }
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }
}
