// Stand-in for Fabric Loader (not the real loader): finds every fabric.mod.json on the class path, applies
// their mixins through KnotClassLoader and calls their entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class FabricLoaderImpl implements FabricLoader, MappingResolver {
    private static FabricLoaderImpl instance;

    private final Path gameDir;
    private final EnvType side;
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final KnotClassLoader classLoader;

    private FabricLoaderImpl(Path gameDir, EnvType side) {
        this.gameDir = gameDir.toAbsolutePath();
        this.side = side;
        this.classLoader = new KnotClassLoader(FabricLoaderImpl.class.getClassLoader());
    }

    public static synchronized FabricLoaderImpl get() {
        if (instance == null) {
            throw new IllegalStateException("The loader has not been launched");
        }
        return instance;
    }

    /** Launches the loader once per JVM: reads the mods and brings the Mixin environment up for the side. */
    public static synchronized FabricLoaderImpl launch(Path gameDir, EnvType side) {
        if (instance == null) {
            FabricLoaderImpl loader = new FabricLoaderImpl(gameDir, side);
            instance = loader;
            loader.readMods();
            loader.setUpMixins();
        }
        return instance;
    }

    private void readMods() {
        try {
            Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A missing version becomes "0" here, where Fabric Loader rejects a
                    // fabric.mod.json without one, and no dependency checks are made.
                    Mod mod = new Mod(json.get("id").getAsString(),
                            json.has("version") ? json.get("version").getAsString() : "0", json);
                    mods.put(mod.id(), mod);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the mods' fabric.mod.json files", exception);
        }
    }

    private void setUpMixins() {
        MixinServiceKnot.classLoader = classLoader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment()
                .setSide(side == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (Mod mod : mods.values()) {
            if (mod.json().has("mixins")) {
                for (JsonElement config : mod.json().getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not bring Mixin to its default phase", exception);
        }
        classLoader.transformer = MixinServiceKnot.transformerFactory.createTransformer();
    }

    /** Creates each mod's entrypoints of the given key ("main", "client") through the transforming loader. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject declared = mod.json().getAsJsonObject("entrypoints");
            if (declared == null || !declared.has(key)) {
                continue;
            }
            for (JsonElement entry : declared.getAsJsonArray(key)) {
                try {
                    // Each entry must be a plain class name built through its no-argument
                    // constructor, while Fabric Loader also takes object entries with an adapter
                    // and "Class::member" references.
                    Class<?> entrypointClass = Class.forName(entry.getAsString(), true, classLoader);
                    entrypoints.add(type.cast(entrypointClass.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    // Fabric Loader reports such failures as its own EntrypointException, not
                    // IllegalStateException.
                    throw new IllegalStateException("Could not create entrypoint " + entry + " of " + mod.id(), exception);
                }
            }
        }
        return entrypoints;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public EnvType getEnvironmentType() {
        return side;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only ids read from fabric.mod.json files count here, while Fabric Loader also reports
        // built-in mods such as minecraft, java and fabricloader as loaded.
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public MappingResolver getMappingResolver() {
        return this;
    }

    /** The game runs in intermediary names and ships no other mappings. */
    @Override
    public String mapClassName(String namespace, String className) {
        // Only "intermediary" is accepted, and it maps to itself, while Fabric Loader's resolver
        // also maps from the other namespaces its mappings hold, such as "official".
        if (!"intermediary".equals(namespace)) {
            throw new IllegalArgumentException("Unknown mapping namespace: " + namespace);
        }
        return className;
    }

    private record Mod(String id, String version, JsonObject json) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }
}
