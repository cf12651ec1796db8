// Stand-in for Minecraft 1.20.1's ScoreboardObjective (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_266 {
    private final String field_1405;
    private final class_2561 field_1403;

    public class_266(class_269 scoreboard, String name, class_2561 displayName) {
        this.field_1405 = name;
        this.field_1403 = displayName;
    }

    /** getName */
    public String method_1113() {
        return field_1405;
    }

    /** getDisplayName */
    public class_2561 method_1114() {
        return field_1403;
    }
}
