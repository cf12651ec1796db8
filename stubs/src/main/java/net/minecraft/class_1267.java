// Stand-in for Minecraft 1.20.1's Difficulty (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1267 {
    /** PEACEFUL */
    field_5801(0, "peaceful"),
    /** EASY */
    field_5805(1, "easy"),
    /** NORMAL */
    field_5802(2, "normal"),
    /** HARD */
    field_5807(3, "hard");

    private final int field_5803;

    class_1267(int id, String name) {
        this.field_5803 = id;
    }

    /** getId */
    public int method_5461() {
        return field_5803;
    }

    /** byId */
    public static class_1267 method_5462(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
