// Stand-in for Minecraft 1.20.1's BossBarManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_3004 {
    private final Map<class_2960, class_3002> field_13444 = new LinkedHashMap<>();

    /** add */
    public class_3002 method_12970(class_2960 id, class_2561 displayName) {
        class_3002 bar = new class_3002(id, displayName);
        field_13444.put(id, bar);
        return bar;
    }

    /** get */
    public class_3002 method_12971(class_2960 id) {
        return field_13444.get(id);
    }

    /** remove */
    public void method_12973(class_3002 bar) {
        field_13444.remove(bar.method_12959());
    }

    /** getAll */
    public Collection<class_3002> method_12969() {
        // This stub returns a copy. Minecraft returns the map's live values view.
        return new ArrayList<>(field_13444.values());
    }

    /** toNbt */
    public class_2487 method_12974() {
        class_2487 nbt = new class_2487();
        for (class_3002 bar : field_13444.values()) {
            nbt.method_10566(bar.method_12959().toString(), bar.method_12963());
        }
        return nbt;
    }

    /** readNbt: adds the bars saved there. */
    public void method_12972(class_2487 nbt) {
        for (String key : nbt.method_10541()) {
            class_2960 id = new class_2960(key);
            field_13444.put(id, class_3002.method_12966(nbt.method_10562(key), id));
        }
    }
}
