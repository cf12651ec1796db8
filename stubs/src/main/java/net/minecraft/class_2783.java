// Stand-in for Minecraft 1.20.1's EntityStatusEffectS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2783 implements class_2596<class_2602> {
    private final int field_12727;
    private final class_1291 field_12725;
    private final byte field_12729;
    private final int field_12726;
    private final boolean ambient;
    private final boolean showParticles;
    private final boolean showIcon;

    public class_2783(int entityId, class_1293 effect) {
        this.field_12727 = entityId;
        this.field_12725 = effect.method_5579();
        this.field_12729 = (byte) (effect.method_5578() & 0xFF);
        this.field_12726 = effect.method_5584();
        this.ambient = effect.method_5591();
        this.showParticles = effect.method_5581();
        this.showIcon = effect.method_5592();
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11084(this);
    }

    /** getEntityId */
    public int method_11943() {
        return field_12727;
    }

    /** getEffectId */
    public class_1291 method_11946() {
        return field_12725;
    }

    /** getAmplifier */
    public byte method_11945() {
        return field_12729;
    }

    /** getDuration */
    public int method_11944() {
        return field_12726;
    }

    /** isAmbient */
    public boolean method_11950() {
        return ambient;
    }

    /** shouldShowParticles */
    public boolean method_11949() {
        return showParticles;
    }

    /** shouldShowIcon */
    public boolean method_11942() {
        return showIcon;
    }
}
