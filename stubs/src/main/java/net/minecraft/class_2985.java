// Stand-in for Minecraft 1.20.1's PlayerAdvancementTracker (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A player's advancement progress, kept in <world>/advancements/<uuid>.json as
 * {"<advancement>": {"criteria": {"<criterion>": "<date>"}, "done": true}, "DataVersion": n}.
 * The stand-in loads no advancement definitions, so an advancement is done once any criterion is granted.
 */
public class class_2985 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerAdvancementTracker");
    private static final Gson field_13395 = new GsonBuilder().setPrettyPrinting().create();
    private final Path field_41734;
    private final Map<String, Map<String, String>> field_41735 = new TreeMap<>();

    public class_2985(DataFixer dataFixer, class_3324 playerManager, class_2989 advancementLoader, Path filePath, class_3222 owner) {
        this.field_41734 = filePath;
        // The data fixer, player manager, owner and loader are ignored, so an older file is read
        // as it stands, with no upgrade by DataVersion.
        method_12873(advancementLoader);
    }

    /** reload: forgets the progress and reads the file again */
    public void method_12886(class_2989 advancementLoader) {
        field_41735.clear();
        method_12873(advancementLoader);
    }

    /** load */
    private void method_12873(class_2989 advancementLoader) {
        if (!Files.isRegularFile(field_41734)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(field_41734, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> advancement : root.entrySet()) {
                if (!advancement.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject criteria = advancement.getValue().getAsJsonObject().getAsJsonObject("criteria");
                Map<String, String> granted = new LinkedHashMap<>();
                if (criteria != null) {
                    for (Map.Entry<String, JsonElement> criterion : criteria.entrySet()) {
                        granted.put(criterion.getKey(), criterion.getValue().getAsString());
                    }
                }
                field_41735.put(advancement.getKey(), granted);
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Couldn't parse player advancements in {}", field_41734, exception);
        }
    }

    /** save */
    public void method_12890() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<String, String>> advancement : field_41735.entrySet()) {
            JsonObject criteria = new JsonObject();
            advancement.getValue().forEach(criteria::addProperty);
            JsonObject progress = new JsonObject();
            progress.add("criteria", criteria);
            progress.addProperty("done", !advancement.getValue().isEmpty());
            root.add(advancement.getKey(), progress);
        }
        root.addProperty("DataVersion", class_155.method_16673().method_37912().method_38494());
        try {
            Files.createDirectories(field_41734.getParent());
            Files.writeString(field_41734, field_13395.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.error("Couldn't save player advancements to {}", field_41734, exception);
        }
    }

    /** grantCriterion: false when the criterion was already granted. */
    public boolean method_12878(class_161 advancement, String criterionName) {
        // Only the progress map changes in this stub. Minecraft also checks that the criterion
        // exists, gives rewards when the advancement completes, and may announce it.
        return field_41735.computeIfAbsent(advancement.method_688().toString(), id -> new LinkedHashMap<>())
                .putIfAbsent(criterionName, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date())) == null;
    }

    /** Stand-in for getProgress(...).isDone(): whether the advancement has a granted criterion. */
    public boolean isDone(class_2960 advancement) {
        Map<String, String> granted = field_41735.get(advancement.toString());
        return granted != null && !granted.isEmpty();
    }
}
