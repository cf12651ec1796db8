// Stand-in for Minecraft 1.20.1's MinecraftServer (not the real game): plain, runs the mod's code.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_2874;
import net.minecraft.class_2989;
import net.minecraft.class_2995;
import net.minecraft.class_3004;
import net.minecraft.class_31;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7157;
import net.minecraft.DamageTypeLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dedicated or integrated server with a real world folder. The host: {@code new MinecraftServer(runDir, dedicated)},
 * {@link #start()}, {@link #tick()} 20 times a second, {@link #runCommand(String)} for console lines,
 * {@code getPlayerManager().join(profile)} / {@code remove(player)} for players, {@link #stop()}.
 */
public class MinecraftServer implements class_2165 {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Path runDirectory;
    private final Path worldDirectory;
    private final boolean dedicated;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final DataFixer dataFixer = new DataFixer() {
    };
    private final class_3324 playerManager = new class_3324(this);
    private final class_2995 scoreboard = new class_2995(this);
    private final class_3004 bossBarManager = new class_3004();
    private final class_2989 advancementLoader = new class_2989();
    private final class_5455.class_6890 registryManager = new class_5455.class_6891(List.of(DamageTypeLoader.load(MinecraftServer.class.getClassLoader())));
    private class_31 properties;
    private class_2170 commandManager;
    private Thread serverThread;
    private GameProfile hostProfile;
    private int ticks;
    private boolean running;

    /** runDirectory: the server's folder (config/ lives there); the world is its "world" folder. */
    public MinecraftServer(Path runDirectory, boolean dedicated) {
        this.runDirectory = runDirectory.toAbsolutePath().normalize();
        this.worldDirectory = this.runDirectory.resolve("world");
        this.dedicated = dedicated;
    }

    /** Starts the server: SERVER_STARTING, commands registered, the overworld loaded or created, SERVER_STARTED. */
    public void start() {
        serverThread = Thread.currentThread();
        commandManager = new class_2170(dedicated ? class_2170.class_5364.field_25421 : class_2170.class_5364.field_25420, new class_7157(registryManager));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        properties = loadLevel();
        createWorld(class_1937.field_25179);
        class_3218 overworld = method_30002();
        overworld.method_17983().method_17924(scoreboard::method_32704, scoreboard::method_32705, "scoreboard");
        if (properties.method_144() == 0 && properties.method_215() == 0 && properties.method_166() == 0) {
            properties.method_187(overworld.method_8598(net.minecraft.class_2902.class_2903.field_13197, new net.minecraft.class_2338(0, 0, 0)), 0.0F);
        }
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Stand-in: loads (or creates) another dimension, e.g. the End; the overworld is made by start(). */
    public class_3218 createWorld(class_5321<class_1937> key) {
        class_3218 world = worlds.get(key);
        if (world != null) {
            return world;
        }
        if (key == class_1937.field_25179) {
            world = new class_3218(this, properties, key, class_2874.OVERWORLD, worldDirectory,
                    class_2246.field_9987.method_9564(), class_2246.field_10566.method_9564(), class_2246.field_10566.method_9564(), class_2246.field_10219.method_9564());
        } else if (key == class_1937.field_25181) {
            world = new class_3218(this, properties, key, class_2874.THE_END, worldDirectory.resolve("DIM1"));
        } else {
            world = new class_3218(this, properties, key, class_2874.THE_NETHER, worldDirectory.resolve("DIM-1"), class_2246.field_9987.method_9564());
        }
        worlds.put(key, world);
        return world;
    }

    private class_31 loadLevel() {
        Path file = worldDirectory.resolve("level.dat");
        if (Files.isRegularFile(file)) {
            try {
                class_2487 data = class_2507.method_30613(file.toFile()).method_10562("Data");
                bossBarManager.method_12972(data.method_10562("CustomBossEvents"));
                return class_31.fromNbt(data);
            } catch (IOException exception) {
                LOGGER.error("Failed to read {}", file, exception);
            }
        }
        return new class_31();
    }

    /** One server tick: START_SERVER_TICK, queued tasks, each world's tick, the players' own ticks, autosave, END_SERVER_TICK. */
    public void tick() {
        ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runTasks();
        for (class_3218 world : new ArrayList<>(worlds.values())) {
            world.method_18765(() -> true);
        }
        playerManager.tickPlayers();
        if (ticks % 6000 == 0) {
            method_39218(true, false, false);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runTasks();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Stops the server: SERVER_STOPPING, players leave (and are saved), everything saved, SERVER_STOPPED. */
    public void stop() {
        if (!running) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerManager.method_14597();
        method_39218(false, true, true);
        for (class_3218 world : worlds.values()) {
            world.close();
        }
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Stand-in: runs a console line through the command manager; the console's replies are in consoleLines(). */
    public int runCommand(String line) {
        return commandManager.method_44252(method_3739(), line);
    }

    /** execute: on the server thread now, otherwise queued for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** saveAll: players, worlds (persistent states, entities) and level.dat. */
    public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) {
        playerManager.method_14617();
        for (class_3218 world : worlds.values()) {
            world.save();
        }
        try {
            Files.createDirectories(worldDirectory);
            class_2487 data = properties.toNbt();
            data.method_10566("CustomBossEvents", bossBarManager.method_12974());
            class_2487 root = new class_2487();
            root.method_10566("Data", data);
            class_2507.method_30614(root, worldDirectory.resolve("level.dat").toFile());
        } catch (IOException exception) {
            LOGGER.error("Failed to save level.dat", exception);
            return false;
        }
        if (!suppressLogs) {
            LOGGER.info("Saved the game");
        }
        return true;
    }

    /** isDedicated */
    public boolean method_3816() {
        return dedicated;
    }

    /** Stand-in: on an integrated server, the local player who hosts it. */
    public void setHostProfile(GameProfile profile) {
        this.hostProfile = profile;
    }

    /** isHost: only the integrated server's local player. */
    public boolean method_19466(GameProfile profile) {
        return !dedicated && hostProfile != null && hostProfile.getName().equalsIgnoreCase(profile.getName());
    }

    /** getPermissionLevel: 4 for the integrated server's host, 0 for everyone else. */
    public int method_3835(GameProfile profile) {
        // Unlike the game, which reads the operator list first and gives an operator the level
        // stored for them there, this stub never consults the operator list: only the integrated
        // server's host gets 4, and every other profile, operators included, gets 0.
        return method_19466(profile) ? 4 : 0;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getWorld */
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        // This stub returns a copy of the worlds taken at the time of the call, so a world created
        // while the caller iterates is not seen; the game returns the live values view of its
        // world map instead.
        return new ArrayList<>(worlds.values());
    }

    /** getSavePath */
    public Path method_27050(class_5218 path) {
        return worldDirectory.resolve(path.method_27423()).normalize();
    }

    /** getTicks */
    public int method_3780() {
        return ticks;
    }

    /** getScoreboard */
    public class_2995 method_3845() {
        return scoreboard;
    }

    /** getBossBarManager */
    public class_3004 method_3837() {
        return bossBarManager;
    }

    /** getAdvancementLoader */
    public class_2989 method_3851() {
        return advancementLoader;
    }

    /** getDataFixer */
    public DataFixer method_3855() {
        return dataFixer;
    }

    /** getRegistryManager */
    public class_5455.class_6890 method_30611() {
        return registryManager;
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getCommandSource: the console, level 4. */
    public class_2168 method_3739() {
        class_3218 overworld = method_30002();
        return new class_2168(this, overworld == null ? class_243.field_1353 : class_243.method_24955(overworld.method_43126()), overworld, 4,
                "Server", class_2561.method_43470("Server"), this, null);
    }

    @Override
    public void method_43496(class_2561 message) {
        String line = message.getString();
        synchronized (consoleLines) {
            consoleLines.add(line);
        }
        LOGGER.info(line);
    }

    /** Stand-in: every line sent to the console so far. */
    public List<String> consoleLines() {
        synchronized (consoleLines) {
            return new ArrayList<>(consoleLines);
        }
    }

    @Override
    public boolean method_9200() {
        return true;
    }

    @Override
    public boolean method_9202() {
        return true;
    }
}
