// Stand-in loader of Minecraft 1.20.1's damage type registry (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Builds the damage type registry (RegistryKeys.DAMAGE_TYPE) the server hands to its registry manager: the game's
 * own types, then every data/<namespace>/damage_type/<path>.json on the class path, then the damage type tags from
 * data/<namespace>/tags/damage_type/<path>.json.
 */
public final class DamageTypeLoader {
    private static final String TYPES = "damage_type/";
    private static final String TAGS = "tags/damage_type/";

    private DamageTypeLoader() {
    }

    /** A new damage type registry filled from the class path of the given loader. */
    public static class_2370<class_8110> load(ClassLoader loader) {
        class_2370<class_8110> registry = new class_2370<>(class_7924.field_42534);
        class_8111.bootstrap(registry);
        Map<String, String> files = dataFiles(loader);
        for (Map.Entry<String, String> file : files.entrySet()) {
            class_2960 id = idOf(file.getKey(), TYPES);
            // A file naming a type the game already registered is skipped, so it cannot replace
            // that type as a data pack file does in the game.
            if (id != null && !registry.method_10250(id)) {
                registry.add(class_5321.method_29179(class_7924.field_42534, id), parseType(id, file.getValue()));
            }
        }
        Map<class_2960, List<class_6862<class_8110>>> tagsById = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            class_2960 tagId = idOf(file.getKey(), TAGS);
            if (tagId != null) {
                class_6862<class_8110> tag = class_6862.method_40092(class_7924.field_42534, tagId);
                for (JsonElement value : JsonParser.parseString(file.getValue()).getAsJsonObject().getAsJsonArray("values")) {
                    String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    // Tag references such as #ns:tag are dropped and an object entry's required
                    // flag is ignored, so a tag gets only its directly listed types; the game
                    // resolves nested tags.
                    if (!entry.startsWith("#")) {
                        tagsById.computeIfAbsent(new class_2960(entry), k -> new ArrayList<>()).add(tag);
                    }
                }
            }
        }
        for (Map.Entry<class_2960, List<class_6862<class_8110>>> entry : tagsById.entrySet()) {
            // A listed id with no registered type is skipped silently, where the game rejects a
            // missing required entry.
            registry.method_40264(class_5321.method_29179(class_7924.field_42534, entry.getKey()))
                    .ifPresent(reference -> reference.method_40235(entry.getValue()));
        }
        return registry;
    }

    private static class_8110 parseType(class_2960 id, String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String scaling = object.get("scaling").getAsString();
            String effects = object.has("effects") ? object.get("effects").getAsString() : "hurt";
            return new class_8110(object.get("message_id").getAsString(), class_8110.Scaling.byId(scaling),
                    object.get("exhaustion").getAsFloat(), class_8110.Effects.byId(effects));
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Bad damage type " + id + ": " + exception.getMessage(), exception);
        }
    }

    /** "data/<ns>/<kind><path>.json" -> ns:path, or null for another kind of file */
    private static class_2960 idOf(String resource, String kind) {
        String[] parts = resource.split("/", 3);
        if (parts.length < 3 || !parts[2].startsWith(kind) || !parts[2].endsWith(".json")) {
            return null;
        }
        String path = parts[2].substring(kind.length(), parts[2].length() - ".json".length());
        return new class_2960(parts[1], path);
    }

    /** Every data/ file (as "data/..." -> text) in the folders and jars the loader sees; the first one found wins. */
    private static Map<String, String> dataFiles(ClassLoader loader) {
        Map<String, String> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            String name = "data/" + dir.relativize(file).toString().replace('\\', '/');
                            // Only the first root's file for a path is kept, so same-named tag
                            // files in two jars are not merged as the game merges them across
                            // packs.
                            files.putIfAbsent(name, Files.readString(file, StandardCharsets.UTF_8));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                            if (!entry.isDirectory() && entry.getName().startsWith("data/")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    files.putIfAbsent(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return files;
    }
}
