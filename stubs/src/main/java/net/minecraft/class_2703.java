// Stand-in for Minecraft 1.20.1's PlayerListS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2703 implements class_2596<class_2602> {
    public class_2703(class_5893 action, class_3222 player) {
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11113(this);
    }

    /** PlayerListS2CPacket$Action */
    public enum class_5893 {
        /** ADD_PLAYER */
        field_29136,
        /** UPDATE_GAME_MODE */
        field_29137
    }
}
