// Stand-in for Minecraft 1.20.1's SaveVersion (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_6595 {
    private final int id;
    public class_6595(int id) {
        this.id = id;
    }

    /** getId: the data version */
    public int method_38494() {
        return id;
    }

}
