// Stand-in for Minecraft 1.20.1's PlayerManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The online players: join (loads <world>/playerdata/<uuid>.dat), leave (saves it), broadcasts. */
public class class_3324 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerManager");
    private final MinecraftServer field_14360;
    private final List<class_3222> field_14351 = new ArrayList<>();
    private final Map<UUID, class_3222> field_14354 = new HashMap<>();

    public class_3324(MinecraftServer server) {
        this.field_14360 = server;
    }

    private File playerDataFile(UUID uuid) {
        return field_14360.method_27050(class_5218.field_24188).resolve("playerdata").resolve(uuid + ".dat").toFile();
    }

    /**
     * Stand-in for a client connecting: makes the player (from its saved data, or at the world spawn), puts it in
     * its world and fires ServerPlayConnectionEvents.JOIN. A player already online with that UUID is replaced.
     */
    public class_3222 join(GameProfile profile) {
        class_3222 online = field_14354.get(profile.getId());
        if (online != null) {
            method_14611(online);
        }
        class_3222 player = method_14613(profile);
        class_2487 saved = method_14600(player);
        class_3218 world = field_14360.method_30002();
        if (saved != null && saved.method_10545("Dimension")) {
            class_2960 dimension = class_2960.method_12829(saved.method_10558("Dimension"));
            class_3218 savedWorld = dimension == null ? null : field_14360.method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
            if (savedWorld != null) {
                world = savedWorld;
            }
        }
        if (player.method_51469() != world) {
            player.method_51468(world);
        }
        player.method_32748(saved);
        if (saved == null) {
            class_2338 spawn = world.method_43126();
            player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0F, 0.0F);
        }
        method_14570(player);
        return player;
    }

    /** onPlayerConnect: the player gets its network handler, joins the list and its world, then JOIN fires. */
    public void method_14570(class_3222 player) {
        class_3244 handler = new class_3244(field_14360, player);
        field_14351.add(player);
        field_14354.put(player.method_5667(), player);
        player.method_51469().method_18213(player);
        LOGGER.info("{} joined the game", player.method_7334().getName());
        PacketSender sender = (channel, buf) -> ServerPlayNetworking.send(player, channel, buf);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, field_14360);
    }

    /** createPlayer */
    public class_3222 method_14613(GameProfile profile) {
        return new class_3222(field_14360, field_14360.method_30002(), profile);
    }

    /** loadPlayerData: reads the saved file into the player; null when there is none. */
    public class_2487 method_14600(class_3222 player) {
        File file = playerDataFile(player.method_5667());
        if (!file.isFile()) {
            return null;
        }
        try {
            class_2487 nbt = class_2507.method_30613(file);
            player.method_5651(nbt);
            return nbt;
        } catch (IOException exception) {
            LOGGER.error("Failed to load player data for {}", player.method_7334().getName(), exception);
            return null;
        }
    }

    /** savePlayerData: the player's NBT to <world>/playerdata/<uuid>.dat, plus its stats and advancements. */
    public void method_14577(class_3222 player) {
        File file = playerDataFile(player.method_5667());
        try {
            file.getParentFile().mkdirs();
            class_2487 nbt = player.method_5647(new class_2487());
            class_2507.method_30614(nbt, file);
        } catch (IOException exception) {
            LOGGER.error("Failed to save player data for {}", player.method_7334().getName(), exception);
        }
        player.method_14248().method_14912();
        player.method_14236().method_12890();
    }

    /** saveAllPlayerData */
    public void method_14617() {
        for (class_3222 player : new ArrayList<>(field_14351)) {
            method_14577(player);
        }
    }

    /** remove: the player leaves: DISCONNECT fires, the player is saved and taken out of its world. */
    public void method_14611(class_3222 player) {
        if (!field_14351.contains(player)) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, field_14360);
        method_14577(player);
        player.method_51469().removePlayerEntry(player);
        field_14351.remove(player);
        field_14354.remove(player.method_5667(), player);
        LOGGER.info("{} left the game", player.method_7334().getName());
    }

    /** disconnectAllPlayers */
    public void method_14597() {
        for (class_3222 player : new ArrayList<>(field_14351)) {
            method_14611(player);
        }
    }

    /** Stand-in: each online player's own tick (the game runs it from the player's connection). */
    public void tickPlayers() {
        for (class_3222 player : new ArrayList<>(field_14351)) {
            player.method_14226();
        }
    }

    /** getPlayerList: the live list. */
    public List<class_3222> method_14571() {
        return field_14351;
    }

    /** getPlayer(UUID) */
    public class_3222 method_14602(UUID uuid) {
        return field_14354.get(uuid);
    }

    /** getPlayer(name) */
    public class_3222 method_14566(String name) {
        for (class_3222 player : field_14351) {
            if (player.method_7334().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** broadcast: to the console and every player (overlay: the action bar). */
    public void method_43514(class_2561 message, boolean overlay) {
        field_14360.method_43496(message);
        for (class_3222 player : field_14351) {
            player.method_7353(message, overlay);
        }
    }

    /** sendToAll */
    public void method_14581(class_2596<?> packet) {
        for (class_3222 player : field_14351) {
            player.field_13987.method_14364(packet);
        }
    }

    /** sendPlayerStatus: the player's inventory and health are sent again. */
    public void method_14594(class_3222 player) {
        player.field_7498.method_34252();
        player.method_14217();
        player.method_7355();
    }
}
