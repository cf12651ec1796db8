// Stand-in for Minecraft 1.20.1's DyeableArmorItem (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1769 extends class_1738 implements class_1768 {
    public class_1769(class_1741 material, class_1738.class_8051 type, class_1792.class_1793 settings) {
        super(material, type, settings);
    }
}
