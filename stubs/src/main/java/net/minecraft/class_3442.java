// Stand-in for Minecraft 1.20.1's ServerStatHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.DataFixer;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A player's statistics on the server, kept in <world>/stats/<uuid>.json. */
public class class_3442 extends class_3469 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerStatHandler");
    private final File field_15305;
    private final Set<class_3445<?>> field_15307 = new HashSet<>();

    public class_3442(MinecraftServer server, File file) {
        this.field_15305 = file;
        if (file.isFile()) {
            try {
                method_14906(server.method_3855(), Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Couldn't read statistics file {}", file, exception);
            }
        }
    }

    /** save */
    public void method_14912() {
        try {
            File parent = field_15305.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.writeString(field_15305.toPath(), method_14911(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.error("Couldn't save stats", exception);
        }
    }

    @Override
    public void method_15023(class_1657 player, class_3445<?> stat, int value) {
        super.method_15023(player, stat, value);
        field_15307.add(stat);
    }

    /** takePendingStats */
    private Set<class_3445<?>> method_14909() {
        Set<class_3445<?>> pending = new HashSet<>(field_15307);
        field_15307.clear();
        return pending;
    }

    /** parse: reads {"stats": {type: {value: count}}} into the stat map */
    public void method_14906(DataFixer dataFixer, String json) {
        try {
            // The dataFixer is ignored here; the game first upgrades the data from its saved
            // DataVersion.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("stats")) {
                return;
            }
            for (Map.Entry<String, JsonElement> type : root.getAsJsonObject("stats").entrySet()) {
                // Any readable id is accepted without a registry check, while the game logs and
                // skips unknown stat types and values.
                class_2960 typeId = class_2960.method_12829(type.getKey());
                if (typeId == null || !type.getValue().isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> value : type.getValue().getAsJsonObject().entrySet()) {
                    class_2960 valueId = class_2960.method_12829(value.getKey());
                    if (valueId != null && value.getValue().isJsonPrimitive()) {
                        field_15431.put(class_3445.of(typeId, valueId), value.getValue().getAsInt());
                    }
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Unable to parse Stat data from {}", field_15305, exception);
        }
    }

    /** asString: the stat map as the JSON the file holds */
    private String method_14911() {
        Map<String, Map<String, Integer>> byType = new TreeMap<>();
        synchronized (field_15431) {
            for (Object2IntMap.Entry<class_3445<?>> entry : field_15431.object2IntEntrySet()) {
                byType.computeIfAbsent(entry.getKey().typeId().toString(), key -> new TreeMap<>())
                        .put(entry.getKey().valueId().toString(), entry.getIntValue());
            }
        }
        JsonObject stats = new JsonObject();
        byType.forEach((type, values) -> {
            JsonObject object = new JsonObject();
            values.forEach(object::addProperty);
            stats.add(type, object);
        });
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        root.addProperty("DataVersion", class_155.method_16673().method_37912().method_38494());
        return root.toString();
    }

    /** updateStatSet: every stat counts as changed (sent again) */
    public void method_14914() {
        field_15307.addAll(field_15431.keySet());
    }

    /** sendStats: the changed stats to the player */
    public void method_14910(class_3222 player) {
        Object2IntMap<class_3445<?>> changed = new Object2IntOpenHashMap<>();
        for (class_3445<?> stat : method_14909()) {
            changed.put(stat, method_15025(stat));
        }
        player.field_13987.method_14364(new class_2617(changed));
    }
}
