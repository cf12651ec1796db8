// Stand-in for Minecraft 1.20.1's ChunkManager (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_2802 {
    /** getWorldChunk: null when that chunk is not loaded. */
    public abstract class_2818 method_21730(int chunkX, int chunkZ);

    /** isChunkLoaded */
    public boolean method_12123(int chunkX, int chunkZ) {
        return method_21730(chunkX, chunkZ) != null;
    }
}
