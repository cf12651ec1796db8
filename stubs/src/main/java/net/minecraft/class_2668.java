// Stand-in for Minecraft 1.20.1's GameStateChangeS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2668 implements class_2596<class_2602> {
    /** RAIN_STARTED */
    public static final class_5402 field_25646 = new class_5402(1);
    /** RAIN_STOPPED */
    public static final class_5402 field_25647 = new class_5402(2);
    /** GAME_MODE_CHANGED */
    public static final class_5402 field_25648 = new class_5402(3);
    /** RAIN_GRADIENT_CHANGED */
    public static final class_5402 field_25652 = new class_5402(7);
    /** THUNDER_GRADIENT_CHANGED */
    public static final class_5402 field_25653 = new class_5402(8);

    /**
     * Reason and value are dropped here, while the game's packet keeps both for the client to
     * read.
     */
    public class_2668(class_5402 reason, float value) {
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11085(this);
    }

    /** GameStateChangeS2CPacket$Reason */
    public static class class_5402 {
        private final int field_25658;

        public class_5402(int id) {
            this.field_25658 = id;
        }

        @Override
        public String toString() {
            return "Reason[" + field_25658 + "]";
        }
    }
}
