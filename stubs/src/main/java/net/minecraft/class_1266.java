// Stand-in for Minecraft 1.20.1's LocalDifficulty (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1266 {
    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
    }
}
