// Stand-in for Minecraft 1.20.1's CommandBossBar (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class class_3002 {
    private final class_2960 field_13442;
    private class_2561 name;
    private final Set<UUID> field_13443 = new LinkedHashSet<>();
    private int field_13441;
    private int field_13440 = 100;
    private boolean visible = true;

    public class_3002(class_2960 id, class_2561 displayName) {
        this.field_13442 = id;
        this.name = displayName;
    }

    /** getId */
    public class_2960 method_12959() {
        return field_13442;
    }

    /** setValue */
    public void method_12954(int value) {
        this.field_13441 = value;
    }

    /** setMaxValue */
    public void method_12956(int value) {
        this.field_13440 = value;
    }

    /** setVisible */
    public void method_14091(boolean visible) {
        this.visible = visible;
    }

    /** addPlayer */
    public void method_12964(UUID player) {
        field_13443.add(player);
    }

    /** toNbt */
    public class_2487 method_12963() {
        class_2487 nbt = new class_2487();
        // Only name, visibility, value, max and players are saved, with the name as plain text.
        // Minecraft also saves color, overlay and three flags, and writes the name as text JSON.
        nbt.method_10582("Name", name.getString());
        nbt.method_10556("Visible", visible);
        nbt.method_10569("Value", field_13441);
        nbt.method_10569("Max", field_13440);
        class_2499 players = new class_2499();
        for (UUID player : field_13443) {
            class_2487 entry = new class_2487();
            entry.method_25927("UUID", player);
            players.add(entry);
        }
        nbt.method_10566("Players", players);
        return nbt;
    }

    /** fromNbt */
    public static class_3002 method_12966(class_2487 nbt, class_2960 id) {
        class_3002 bar = new class_3002(id, class_2561.method_43470(nbt.method_10558("Name")));
        bar.method_14091(nbt.method_10577("Visible"));
        bar.method_12954(nbt.method_10550("Value"));
        bar.method_12956(nbt.method_10550("Max"));
        class_2499 players = nbt.method_10554("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            bar.method_12964(players.method_10602(i).method_25926("UUID"));
        }
        return bar;
    }
}
