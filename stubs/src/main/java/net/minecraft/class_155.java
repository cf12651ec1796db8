// Stand-in for Minecraft 1.20.1's SharedConstants (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_155 {
    /** 1.20.1: data version 3465 */
    private static final class_6489 GAME_VERSION = new class_6489() {
        private final class_6595 saveVersion = new class_6595(3465);

        @Override
        public class_6595 method_37912() {
            return saveVersion;
        }
    };

    private class_155() {
    }

    /** getGameVersion */
    public static class_6489 method_16673() {
        return GAME_VERSION;
    }
}
