package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonParser;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1132;
import net.minecraft.class_1299;
import net.minecraft.class_1642;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7439;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the game as the README's start does: the loader has applied the mixins, the mod's "main" and "client"
 * entrypoints run once per JVM (as the game calls them once), then each test gets its own server in its own folder.
 */
final class TestGame implements AutoCloseable {
    private static class_310 client;

    final MinecraftServer server;
    private final boolean withClient;

    private TestGame(MinecraftServer server, boolean withClient) {
        this.server = server;
        this.withClient = withClient;
    }

    private static synchronized void initialize() {
        if (client == null) {
            FabricLoaderImpl.get().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            client = new class_310();
            FabricLoaderImpl.get().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
        }
    }

    /** A started dedicated server with its world in dir. */
    static TestGame dedicated(Path dir) {
        initialize();
        MinecraftServer server = new MinecraftServer(dir, true);
        server.start();
        return new TestGame(server, false);
    }

    /** A started integrated server hosted by the local client player named host. */
    static TestGame integrated(Path dir, String host) {
        initialize();
        GameProfile profile = profile(host);
        class_1132 server = new class_1132(dir, profile);
        server.start();
        client.joinIntegratedServer(server, profile);
        return new TestGame(server, true);
    }

    static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    static class_310 client() {
        return client;
    }

    /** A zombie spawned at the middle of pos's block. */
    static class_1642 spawnZombie(class_3218 world, class_2338 pos) {
        class_1642 zombie = class_1299.field_6051.method_5883(world);
        zombie.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
        assertTrue(world.method_8649(zombie));
        return zombie;
    }

    class_3222 join(String name) {
        return server.method_3760().join(profile(name));
    }

    class_3222 player(String name) {
        return server.method_3760().method_14566(name);
    }

    /** Runs n server ticks; with a client, each is followed by a client tick and a frame. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            if (withClient) {
                client.method_1574();
                client.method_1523(true);
            }
        }
    }

    /** Ticks until the condition holds (work finishing off the server thread, e.g. a snapshot copy); fails after 30 s. */
    void tickUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in 30 s");
            }
            tick(1);
            LockSupport.parkNanos(1_000_000L);
        }
    }

    /** Whether the mod's state.json records a LATEST snapshot (the first join's capture ends off the server thread). */
    boolean hasLatestSnapshot() {
        try {
            return JsonParser.parseString(Files.readString(
                    server.method_27050(class_5218.field_24188).resolve(".return_by_death/state.json")))
                    .getAsJsonObject().get("hasLatestSnapshot").getAsBoolean();
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /** /save_load as the console (again while a capture is still busy), then waits for its "done". */
    void saveLatest() {
        int before = server.consoleLines().size();
        tickUntil(() -> !console("save_load").equals("message.return-by-death.snapshot.save.busy"));
        tickUntil(() -> server.consoleLines().subList(before, server.consoleLines().size())
                .contains("message.return-by-death.snapshot.save.done"));
    }

    /** Runs a line as the console; answers its last reply. */
    String console(String line) {
        server.runCommand(line);
        List<String> lines = server.consoleLines();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    /** Runs a line as the player; answers the chat messages the player got from it. */
    List<String> command(class_3222 player, String line) {
        int before = player.field_13987.sentPackets().size();
        server.method_3734().method_44252(player.method_5671(), line);
        return messages(player, before);
    }

    /** The chat messages the player got after the first `from` packets. */
    static List<String> messages(class_3222 player, int from) {
        List<String> messages = new ArrayList<>();
        List<class_2596<?>> packets = player.field_13987.sentPackets();
        for (class_2596<?> packet : packets.subList(from, packets.size())) {
            if (packet instanceof class_7439 message) {
                messages.add(message.comp_763().getString());
            }
        }
        return messages;
    }

    @Override
    public void close() {
        // A snapshot copy still running off the server thread keeps the world folder until it ends.
        tickUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().equals("return-by-death-io") && thread.getState() == Thread.State.RUNNABLE));
        if (withClient) {
            client.method_18099();
        }
        server.stop();
    }
}
