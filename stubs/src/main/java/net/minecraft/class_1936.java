// Stand-in for Minecraft 1.20.1's WorldAccess (not the real game): plain, runs the mod's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_5423 {
    /** getLevelProperties */
    class_5217 method_8401();

    /** getLocalDifficulty */
    class_1266 method_8404(class_2338 pos);

    /** getDifficulty */
    default class_1267 method_8407() {
        return method_8401().method_207();
    }

    /** getRandom */
    class_5819 method_8409();

    /** getServer */
    MinecraftServer method_8503();
}
