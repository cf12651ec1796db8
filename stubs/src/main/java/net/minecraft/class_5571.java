// Stand-in for Minecraft 1.20.1's ChunkDataAccess (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.List;

/** Where a world's saved entities live between runs (one file per world here). */
public interface class_5571<T> extends AutoCloseable {
    /** awaitAll: finishes pending writes (sync) and readies pending reads. */
    void method_31758(boolean sync);

    /** Stand-in: the saved entity compounds not yet handed out (each is handed out once). */
    List<class_2487> takeLoaded();

    /** Stand-in: replaces the saved entities with these compounds. */
    void write(List<class_2487> entities);

    @Override
    default void close() {
        method_31758(true);
    }
}
