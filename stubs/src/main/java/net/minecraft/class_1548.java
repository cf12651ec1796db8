// Stand-in for Minecraft 1.20.1's CreeperEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;

/** A creeper: the fuse counts up by the fuse speed each tick; at the fuse time it explodes and is gone. */
public class class_1548 extends class_1588 {
    private static final class_2940<Integer> field_7230 = class_2945.method_12791(class_1548.class, class_2943.field_13327);
    private static final class_2940<Boolean> field_7231 = class_2945.method_12791(class_1548.class, class_2943.field_13323);
    private int field_7229;
    private int field_7227;
    private int field_7228 = 30;
    private int field_7225 = 3;

    public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        super.attributeDefaults(defaults);
        defaults.put(class_5134.field_23719, 0.25D);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(field_7230, -1);
        field_6011.method_12784(field_7231, false);
    }

    @Override
    public void method_5773() {
        if (method_5805()) {
            field_7229 = field_7227;
            if (method_7000()) {
                method_7005(1);
            }
            // The game also plays the creeper's priming hiss and emits a game event when a
            // positive fuse speed starts from zero; this stub makes no sound here.
            field_7227 += method_7007();
            if (field_7227 < 0) {
                field_7227 = 0;
            }
            if (field_7227 >= field_7228) {
                field_7227 = field_7228;
                method_7006();
            }
        }
        super.method_5773();
    }

    /** explode */
    private void method_7006() {
        if (!method_37908().method_8608()) {
            // The game doubles this radius for a charged creeper and leaves a cloud of its status
            // effects when it is discarded; this stub does neither.
            method_37908().method_8437(this, method_23317(), method_23318(), method_23321(), field_7225, class_1937.class_7867.field_40890);
            method_31472();
        }
    }

    /** getFuseSpeed: -1 calming down, 1 hissing */
    public int method_7007() {
        return field_6011.method_12789(field_7230);
    }

    /** setFuseSpeed */
    public void method_7005(int fuseSpeed) {
        field_6011.method_12778(field_7230, fuseSpeed);
    }

    /** isIgnited */
    public boolean method_7000() {
        return field_6011.method_12789(field_7231);
    }

    /** ignite */
    public void method_7004() {
        field_6011.method_12778(field_7231, true);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10575("Fuse", (short) field_7228);
        nbt.method_10567("ExplosionRadius", (byte) field_7225);
        nbt.method_10556("ignited", method_7000());
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10573("Fuse", 99)) {
            field_7228 = nbt.method_10568("Fuse");
        }
        if (nbt.method_10573("ExplosionRadius", 99)) {
            field_7225 = nbt.method_10571("ExplosionRadius");
        }
        if (nbt.method_10577("ignited")) {
            method_7004();
        }
    }
}
