// Stand-in for Minecraft 1.20.1's AxeItem (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An axe (the game's takes a tool material; here the attack damage and speed are given). */
public class class_1743 extends class_1792 {
    public class_1743(float attackDamage, float attackSpeed, class_1792.class_1793 settings) {
        super(settings.method_7895(1));
    }
}
