// Stand-in start (not the real game): the host's part of a client run. The `main` and `client` entrypoints, an
// integrated server in run/ hosted by the local player "Player", the client joined to it; then 20 times a second a
// server tick, a client tick and a frame; each typed line runs as a command of the local player, `stop` ends.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1132;
import net.minecraft.class_310;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        FabricLoaderImpl.get().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        class_310 client = new class_310();
        FabricLoaderImpl.get().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        class_1132 server = new class_1132(Path.of("run"), profile);
        server.start();
        client.joinIntegratedServer(server, profile);
        net.minecraft.server.Main.run(server, () -> {
            client.method_1574();
            client.method_1523(true);
        }, line -> {
            if (client.method_1562() != null) {
                client.method_1562().method_45730(line);
            }
        });
        client.method_18099();
    }
}
