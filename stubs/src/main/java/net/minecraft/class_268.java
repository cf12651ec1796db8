// Stand-in for Minecraft 1.20.1's Team (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 {
    private final String field_1421;
    private final Set<String> field_1415 = new LinkedHashSet<>();

    public class_268(class_269 scoreboard, String name) {
        this.field_1421 = name;
    }

    /** getName */
    public String method_1197() {
        return field_1421;
    }

    /** getPlayerList: the live member names. */
    public Set<String> method_1204() {
        return field_1415;
    }
}
