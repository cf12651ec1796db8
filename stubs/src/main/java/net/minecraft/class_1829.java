// Stand-in for Minecraft 1.20.1's SwordItem (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A sword (the game's takes a tool material; here the attack damage and speed are given). */
public class class_1829 extends class_1792 {
    public class_1829(float attackDamage, float attackSpeed, class_1792.class_1793 settings) {
        super(settings.method_7895(1));
    }
}
