// Stand-in for Minecraft 1.20.1's PersistentState (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class class_18 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PersistentState");
    private boolean field_72;

    /** writeNbt */
    public abstract class_2487 method_75(class_2487 nbt);

    /** markDirty */
    public void method_80() {
        method_78(true);
    }

    /** setDirty */
    public void method_78(boolean dirty) {
        this.field_72 = dirty;
    }

    /** isDirty */
    public boolean method_79() {
        return field_72;
    }

    /** save: writes {data: ..., DataVersion} to the file when dirty. */
    public void method_17919(File file) {
        if (!method_79()) {
            return;
        }
        class_2487 wrapper = new class_2487();
        wrapper.method_10566("data", method_75(new class_2487()));
        class_2512.method_48310(wrapper);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            class_2507.method_30614(wrapper, file);
        } catch (IOException exception) {
            LOGGER.error("Could not save data {}", this, exception);
        }
        method_78(false);
    }
}
