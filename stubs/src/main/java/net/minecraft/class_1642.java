// Stand-in for Minecraft 1.20.1's ZombieEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;

/** A zombie: a plain hostile (the stand-in's monster for spawning). */
public class class_1642 extends class_1588 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        super.attributeDefaults(defaults);
        defaults.put(class_5134.field_23717, 35.0D);
        defaults.put(class_5134.field_23719, 0.23D);
        defaults.put(class_5134.field_23721, 3.0D);
        defaults.put(class_5134.field_23724, 2.0D);
    }
}
