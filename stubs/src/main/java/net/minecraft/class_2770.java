// Stand-in for Minecraft 1.20.1's StopSoundS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2770 implements class_2596<class_2602> {
    private final class_2960 field_12676;

    /** Either may be null: any sound id, any category. */
    public class_2770(class_2960 soundId, class_3419 category) {
        this.field_12676 = soundId;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11082(this);
    }

    /** getSoundId */
    public class_2960 method_11904() {
        return field_12676;
    }
}
