// Stand-in for Minecraft 1.20.1's StatusEffectInstance (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1293 {
    /** INFINITE */
    public static final int field_42106 = -1;
    private final class_1291 field_5896;
    private int field_5895;
    private int field_5893;
    private boolean field_5892;
    private boolean field_5890;
    private boolean field_5889;

    public class_1293(class_1291 type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true);
    }

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible) {
        this(type, duration, amplifier, ambient, visible, visible);
    }

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.field_5896 = type;
        this.field_5895 = duration;
        this.field_5893 = amplifier;
        this.field_5892 = ambient;
        this.field_5890 = showParticles;
        this.field_5889 = showIcon;
    }

    public class_1293(class_1293 instance) {
        this.field_5896 = instance.field_5896;
        method_24276(instance);
    }

    /** copyFrom */
    void method_24276(class_1293 that) {
        this.field_5895 = that.field_5895;
        this.field_5893 = that.field_5893;
        this.field_5892 = that.field_5892;
        this.field_5890 = that.field_5890;
        this.field_5889 = that.field_5889;
    }

    /** upgrade: takes a stronger or (same strength) longer instance over; true if anything changed */
    public boolean method_5590(class_1293 that) {
        boolean changed = false;
        // Unlike the game, where a stronger but shorter effect keeps the one it replaces as a
        // hidden effect that comes back when it runs out, this stub overwrites the weaker effect
        // outright and keeps no hidden effect.
        if (that.field_5893 > this.field_5893) {
            this.field_5893 = that.field_5893;
            this.field_5895 = that.field_5895;
            changed = true;
        } else if (that.field_5893 == this.field_5893 && method_48561(that)) {
            this.field_5895 = that.field_5895;
            changed = true;
        }
        if (!that.field_5892 && this.field_5892 || changed) {
            this.field_5892 = that.field_5892;
            changed = true;
        }
        if (that.field_5890 != this.field_5890) {
            this.field_5890 = that.field_5890;
            changed = true;
        }
        if (that.field_5889 != this.field_5889) {
            this.field_5889 = that.field_5889;
            changed = true;
        }
        return changed;
    }

    /** lastsShorterThan */
    private boolean method_48561(class_1293 that) {
        return !method_48559() && (this.field_5895 < that.field_5895 || that.method_48559());
    }

    /** isInfinite */
    public boolean method_48559() {
        return field_5895 == field_42106;
    }

    /** isActive */
    public boolean method_48562() {
        return method_48559() || field_5895 > 0;
    }

    /** getEffectType */
    public class_1291 method_5579() {
        return field_5896;
    }

    /** getDuration */
    public int method_5584() {
        return field_5895;
    }

    /** getAmplifier */
    public int method_5578() {
        return field_5893;
    }

    /** isAmbient */
    public boolean method_5591() {
        return field_5892;
    }

    /** shouldShowParticles */
    public boolean method_5581() {
        return field_5890;
    }

    /** update: one tick of the effect; false once it has run out */
    public boolean method_5585(class_1309 entity, Runnable overwriteCallback) {
        // The overwriteCallback argument is never run here; in the game it fires when a hidden
        // effect takes over after this one ends, which cannot happen in this stub.
        if (method_48562()) {
            int ticks = method_48559() ? entity.field_6012 : field_5895;
            if (field_5896.method_5552(ticks, field_5893)) {
                method_5589(entity);
            }
            method_5588();
        }
        return method_48562();
    }

    /** updateDuration */
    private int method_5588() {
        if (!method_48559()) {
            field_5895--;
        }
        return field_5895;
    }

    /** applyUpdateEffect */
    public void method_5589(class_1309 entity) {
        if (method_48562()) {
            field_5896.method_5572(entity, field_5893);
        }
    }

    /** getTranslationKey */
    public String method_5586() {
        class_2960 id = class_7923.field_41174.method_10221(field_5896);
        return id == null ? "effect.unknown" : "effect." + id.method_12836() + "." + id.method_12832();
    }

    /** writeNbt */
    public class_2487 method_5582(class_2487 nbt) {
        nbt.method_10569("Id", class_1291.method_5554(field_5896));
        method_24277(nbt);
        return nbt;
    }

    /** writeTypelessNbt */
    private void method_24277(class_2487 nbt) {
        // No hidden effect is written, unlike the game, which also saves one under the
        // HiddenEffect key.
        nbt.method_10567("Amplifier", (byte) field_5893);
        nbt.method_10569("Duration", field_5895);
        nbt.method_10556("Ambient", field_5892);
        nbt.method_10556("ShowParticles", field_5890);
        nbt.method_10556("ShowIcon", field_5889);
    }

    /** fromNbt: null when the effect is unknown */
    public static class_1293 method_5583(class_2487 nbt) {
        class_1291 type = class_1291.method_5569(nbt.method_10550("Id"));
        return type == null ? null : method_24275(type, nbt);
    }

    /** fromNbt(type, nbt) */
    private static class_1293 method_24275(class_1291 type, class_2487 nbt) {
        int amplifier = nbt.method_10571("Amplifier");
        int duration = nbt.method_10550("Duration");
        boolean ambient = nbt.method_10577("Ambient");
        boolean showParticles = !nbt.method_10573("ShowParticles", 1) || nbt.method_10577("ShowParticles");
        boolean showIcon = nbt.method_10573("ShowIcon", 1) ? nbt.method_10577("ShowIcon") : showParticles;
        return new class_1293(type, duration, Math.max(amplifier, 0), ambient, showParticles, showIcon);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1293 that && field_5895 == that.field_5895 && field_5893 == that.field_5893
                && field_5892 == that.field_5892 && field_5896.equals(that.field_5896);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * field_5896.hashCode() + field_5895) + field_5893 + (field_5892 ? 1 : 0);
    }

    @Override
    public String toString() {
        return method_5586() + " x " + (field_5893 + 1) + ", Duration: " + (method_48559() ? "infinite" : String.valueOf(field_5895));
    }
}
