// Stand-in for Minecraft 1.20.1's DyeableItem (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1768 {
    /** getColor: display.color, or the default leather colour */
    default int method_7800(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10573("display", 10) && nbt.method_10562("display").method_10573("color", 99)) {
            return nbt.method_10562("display").method_10550("color");
        }
        return 10511680;
    }
}
