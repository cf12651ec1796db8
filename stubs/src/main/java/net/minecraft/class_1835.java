// Stand-in for Minecraft 1.20.1's TridentItem (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835(class_1792.class_1793 settings) {
        super(settings.method_7895(1));
    }
}
