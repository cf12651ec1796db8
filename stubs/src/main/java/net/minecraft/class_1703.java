// Stand-in for Minecraft 1.20.1's ScreenHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

/** An open screen's slots on the server; the stand-in keeps no slots, it only counts syncs. */
public abstract class class_1703 {
    private int syncCount;

    protected class_1703(int syncId) {
    }

    /** syncState: sends every slot to the client again */
    public void method_34252() {
        syncCount++;
    }

    /** Stand-in: how many times syncState ran. */
    public int syncCount() {
        return syncCount;
    }
}
