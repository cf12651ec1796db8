// Stand-in for Minecraft 1.20.1's PersistentStateManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.datafixers.DataFixer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A world's saved data: <world>/data/<id>.dat, loaded on first use and cached (a missing one is cached as null). */
public class class_26 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PersistentStateManager");
    private final Map<String, class_18> field_134 = new HashMap<>();
    private final File field_17664;

    public class_26(File directory, DataFixer dataFixer) {
        this.field_17664 = directory;
    }

    /** getFile */
    private File method_17922(String id) {
        return new File(field_17664, id + ".dat");
    }

    /** getOrCreate */
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        T state = method_20786(readFunction, id);
        if (state != null) {
            return state;
        }
        T created = supplier.get();
        method_123(id, created);
        return created;
    }

    /** get: null when there is neither a loaded state nor a file. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(Function<class_2487, T> readFunction, String id) {
        class_18 state = field_134.get(id);
        if (state == null && !field_134.containsKey(id)) {
            state = method_120(readFunction, id);
            field_134.put(id, state);
        }
        return (T) state;
    }

    /** readFromFile */
    private <T extends class_18> T method_120(Function<class_2487, T> readFunction, String id) {
        try {
            File file = method_17922(id);
            if (file.exists()) {
                class_2487 nbt = method_17923(id, class_155.method_16673().method_37912().method_38494());
                return readFunction.apply(nbt.method_10562("data"));
            }
        } catch (Exception exception) {
            LOGGER.error("Error loading saved data: {}", id, exception);
        }
        return null;
    }

    /** set */
    public void method_123(String id, class_18 state) {
        field_134.put(id, state);
    }

    /** readNbt: the whole file ({data: ..., DataVersion}). */
    public class_2487 method_17923(String id, int dataVersion) throws IOException {
        return class_2507.method_30613(method_17922(id));
    }

    /** save: every loaded state that is dirty. */
    public void method_125() {
        field_134.forEach((id, state) -> {
            if (state != null) {
                state.method_17919(method_17922(id));
            }
        });
    }
}
