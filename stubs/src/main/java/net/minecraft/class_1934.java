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
    private final String field_9221;

    class_1934(int id, String name) {
        this.field_9217 = id;
        this.field_9221 = name;
    }

    /** getId */
    public int method_8379() {
        return field_9217;
    }

    /** getName */
    public String method_8381() {
        return field_9221;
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

    /** isCreative */
    public boolean method_8386() {
        return this == field_9220;
    }

    /** isSurvivalLike */
    public boolean method_8388() {
        return this == field_9215 || this == field_9216;
    }

    /** byId: survival for an unknown id */
    public static class_1934 method_8384(int id) {
        return method_32762(id) == null ? field_28045 : method_32762(id);
    }

    /** getOrNull: null for -1 or an unknown id */
    public static class_1934 method_32762(int id) {
        for (class_1934 mode : values()) {
            if (mode.field_9217 == id) {
                return mode;
            }
        }
        return null;
    }

    /** byName: the default when unknown */
    public static class_1934 method_8378(String name, class_1934 defaultMode) {
        for (class_1934 mode : values()) {
            if (mode.field_9221.equals(name)) {
                return mode;
            }
        }
        return defaultMode;
    }
}
