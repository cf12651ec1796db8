// Stand-in for Minecraft 1.20.1's WorldTimeUpdateS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2761 implements class_2596<class_2602> {
    /** A negative time of day means the day clock stands still (doDaylightCycle off). */
    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11079(this);
    }
}
