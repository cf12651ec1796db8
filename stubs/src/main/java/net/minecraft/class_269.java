// Stand-in for Minecraft 1.20.1's Scoreboard (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Objectives and teams (with their members) by name. */
public class class_269 {
    private final Map<String, class_266> field_1428 = new LinkedHashMap<>();
    private final Map<String, class_268> field_1426 = new LinkedHashMap<>();

    /** getObjectives */
    public Collection<class_266> method_1151() {
        return new ArrayList<>(field_1428.values());
    }

    /** getNullableObjective */
    public class_266 method_1170(String name) {
        return field_1428.get(name);
    }

    /** Stand-in addObjective(name, displayName): the game's also takes a criterion and a render type. */
    public class_266 addObjective(String name, class_2561 displayName) {
        if (field_1428.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        class_266 objective = new class_266(this, name, displayName);
        field_1428.put(name, objective);
        changed();
        return objective;
    }

    /** removeObjective */
    public void method_1194(class_266 objective) {
        if (field_1428.remove(objective.method_1113()) != null) {
            changed();
        }
    }

    /** getTeams */
    public Collection<class_268> method_1159() {
        return new ArrayList<>(field_1426.values());
    }

    /** getTeam */
    public class_268 method_1153(String name) {
        return field_1426.get(name);
    }

    /** addTeam */
    public class_268 method_1171(String name) {
        if (field_1426.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        class_268 team = new class_268(this, name);
        field_1426.put(name, team);
        changed();
        return team;
    }

    /** addPlayerToTeam */
    public boolean method_1172(String playerName, class_268 team) {
        for (class_268 other : field_1426.values()) {
            other.method_1204().remove(playerName);
        }
        boolean added = team.method_1204().add(playerName);
        changed();
        return added;
    }

    /** removeTeam */
    public void method_1191(class_268 team) {
        if (field_1426.remove(team.method_1197()) != null) {
            changed();
        }
    }

    /** Stand-in: called after every change. */
    protected void changed() {
    }
}
