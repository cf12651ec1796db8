// Stand-in for Minecraft 1.20.1's PlayerScreenHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(0);
    }
}
