// Stand-in for Minecraft 1.20.1's Chunk (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A 16x16 column: block states set in it (others come from the world's generator) and its block entities. */
public abstract class class_2791 implements class_1922 {
    protected final class_1923 field_34538;
    protected final Map<Long, class_2680> states = new HashMap<>();
    protected final Map<class_2338, class_2586> field_34543 = new HashMap<>();

    protected class_2791(class_1923 pos) {
        this.field_34538 = pos;
    }

    /** getPos */
    public class_1923 method_12004() {
        return field_34538;
    }
}
