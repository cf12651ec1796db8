// Stand-in for Minecraft 1.20.1's WorldTimeUpdateS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2761 implements class_2596<class_2602> {
    private final long field_12621;
    private final long field_12620;

    /** A negative time of day means the day clock stands still (doDaylightCycle off). */
    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
        this.field_12621 = time;
        this.field_12620 = doDaylightCycle ? timeOfDay : -Math.max(1L, timeOfDay);
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11079(this);
    }

    /** getTime */
    public long method_11871() {
        return field_12621;
    }

    /** getTimeOfDay */
    public long method_11873() {
        return field_12620;
    }
}
