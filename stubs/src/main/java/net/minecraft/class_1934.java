// Stand-in for Minecraft 1.20.1's GameMode (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1934 {
    /** SURVIVAL */
    field_9215(0, "survival"),
    /** CREATIVE */
    field_9220(1, "creative"),
    /** ADVENTURE */
    field_9216(2, "adventure"),
    /** SPECTATOR */
    field_9219(3, "spectator");

    /** DEFAULT */
    public static final class_1934 field_28045 = field_9215;
    private final int field_9217;

    class_1934(int id, String name) {
        this.field_9217 = id;
    }

    /** getId */
    public int method_8379() {
        return field_9217;
    }

    /** setAbilities */
    public void method_8382(class_1656 abilities) {
        if (this == field_9220) {
            abilities.field_7478 = true;
            abilities.field_7477 = true;
            abilities.field_7480 = true;
        } else if (this == field_9219) {
            abilities.field_7478 = true;
            abilities.field_7477 = false;
            abilities.field_7480 = true;
            abilities.field_7479 = true;
        } else {
            abilities.field_7478 = false;
            abilities.field_7477 = false;
            abilities.field_7480 = false;
            abilities.field_7479 = false;
        }
        abilities.field_7476 = !method_8387();
    }

    /** isBlockBreakingRestricted */
    public boolean method_8387() {
        return this == field_9216 || this == field_9219;
    }

    /** getOrNull: null for -1 or an unknown id */
    public static class_1934 method_32762(int id) {
        for (class_1934 mode : values()) {
            if (mode.field_9217 == id) {
                return mode;
            }
        }
        // An unknown id other than -1 gives null in this stub, unlike the game, which falls back
        // to survival for it.
        return null;
    }
}
