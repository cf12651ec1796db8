// Stand-in for Minecraft 1.20.1's ScoreboardState (not the real game): plain, runs the mod's code.
package net.minecraft;

/** The scoreboard's saved form: objectives and teams. */
public class class_273 extends class_18 {
    private final class_269 field_1467;

    public class_273(class_269 scoreboard) {
        this.field_1467 = scoreboard;
    }

    /** readNbt */
    public class_273 method_32481(class_2487 nbt) {
        // Only Objectives and Teams are read here; the game also reads PlayerScores and
        // DisplaySlots, plus each objective's criterion and each team's settings.
        method_1220(nbt.method_10554("Objectives", 10));
        method_1219(nbt.method_10554("Teams", 10));
        return this;
    }

    /** readObjectivesNbt */
    private void method_1220(class_2499 list) {
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            String name = nbt.method_10558("Name");
            if (field_1467.method_1170(name) == null) {
                field_1467.addObjective(name, class_2561.method_43470(nbt.method_10558("DisplayName")));
            }
        }
    }

    /** readTeamsNbt */
    private void method_1219(class_2499 list) {
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            String name = nbt.method_10558("Name");
            class_268 team = field_1467.method_1153(name);
            if (team == null) {
                team = field_1467.method_1171(name);
            }
            class_2499 players = nbt.method_10554("Players", 8);
            for (int j = 0; j < players.size(); j++) {
                field_1467.method_1172(players.method_10608(j), team);
            }
        }
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 objectives = new class_2499();
        for (class_266 objective : field_1467.method_1151()) {
            class_2487 entry = new class_2487();
            entry.method_10582("Name", objective.method_1113());
            // DisplayName is written as plain text here and read back as literal text, while the
            // game stores it as serialized JSON text.
            entry.method_10582("DisplayName", objective.method_1114().getString());
            objectives.add(entry);
        }
        class_2499 teams = new class_2499();
        for (class_268 team : field_1467.method_1159()) {
            class_2487 entry = new class_2487();
            entry.method_10582("Name", team.method_1197());
            class_2499 players = new class_2499();
            for (String player : team.method_1204()) {
                players.add(class_2519.method_23256(player));
            }
            entry.method_10566("Players", players);
            teams.add(entry);
        }
        nbt.method_10566("Objectives", objectives);
        nbt.method_10566("Teams", teams);
        return nbt;
    }
}
