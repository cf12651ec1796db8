// Stand-in for Minecraft 1.20.1's EntityChunkDataAccess (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entities saved to <world folder>/entities/entities.dat with NbtIo; read once when the world opens. */
public class class_5565 implements class_5571<class_1297> {
    private static final Logger LOGGER = LoggerFactory.getLogger("EntityChunkDataAccess");
    private final File file;
    private final List<class_2487> loaded = new ArrayList<>();
    private List<class_2487> pendingWrite;
    private boolean read;

    public class_5565(File directory) {
        this.file = new File(directory, "entities.dat");
    }

    /**
     * The sync flag is ignored: reads and writes run at once on the calling thread, where the game
     * passes chunk entity files to a background IO worker.
     */
    @Override
    public synchronized void method_31758(boolean sync) {
        if (!read) {
            read = true;
            if (file.isFile()) {
                try {
                    class_2499 list = class_2507.method_30613(file).method_10554("Entities", 10);
                    for (int i = 0; i < list.size(); i++) {
                        loaded.add(list.method_10602(i));
                    }
                } catch (IOException exception) {
                    LOGGER.error("Failed to read entities from {}", file, exception);
                }
            }
        }
        if (pendingWrite != null) {
            class_2499 list = new class_2499();
            list.addAll(pendingWrite);
            class_2487 root = new class_2487();
            root.method_10566("Entities", list);
            try {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                class_2507.method_30614(root, file);
            } catch (IOException exception) {
                LOGGER.error("Failed to write entities to {}", file, exception);
            }
            pendingWrite = null;
        }
    }

    @Override
    public synchronized List<class_2487> takeLoaded() {
        method_31758(false);
        List<class_2487> out = new ArrayList<>(loaded);
        loaded.clear();
        return out;
    }

    @Override
    public synchronized void write(List<class_2487> entities) {
        this.pendingWrite = new ArrayList<>(entities);
    }
}
