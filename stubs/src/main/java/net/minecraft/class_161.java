// Stand-in for Minecraft 1.20.1's Advancement (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An advancement known by its id (the stand-in loads no definitions: no parent, display, criteria or rewards). */
public class class_161 {
    private final class_2960 field_1144;

    /** Stand-in constructor: the game's also takes the parent, display, rewards, criteria and requirements. */
    public class_161(class_2960 id) {
        this.field_1144 = id;
    }

    /** getId */
    public class_2960 method_688() {
        return field_1144;
    }
}
