// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (not the real game): the client's end of a connection to a
// server in the same JVM. Plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public class class_634 implements class_2602 {
    private final class_310 field_3690;
    private final GameProfile field_3697;
    private final MinecraftServer server;
    private final Map<UUID, class_640> field_3693 = new LinkedHashMap<>();
    private class_3222 serverPlayer;

    public class_634(class_310 client, MinecraftServer server, GameProfile profile) {
        this.field_3690 = client;
        this.server = server;
        this.field_3697 = profile;
    }

    public class_640 method_2871(UUID uuid) {
        return field_3693.get(uuid);
    }

    public GameProfile getProfile() {
        return field_3697;
    }

    /**
     * The server's player on the other end of this connection (found again after a respawn replaced it). Its
     * server-side connection hands its packets to this handler; the ones sent before are taken in order first.
     */
    public class_3222 getServerPlayer() {
        if (serverPlayer == null || serverPlayer.method_31481()) {
            serverPlayer = server.method_3760().method_14602(field_3697.getId());
            if (serverPlayer != null && serverPlayer.field_13987 != null) {
                replay(serverPlayer.field_13987);
                serverPlayer.field_13987.attachClient(this);
            }
        }
        return serverPlayer;
    }

    @SuppressWarnings("unchecked")
    private void replay(class_3244 connection) {
        for (class_2596<?> packet : java.util.List.copyOf(connection.sentPackets())) {
            ((class_2596<class_2602>) packet).method_11054(this);
        }
    }

    /** onGameMessage: a chat line goes to the chat HUD, an overlay one above the hotbar (both logged). */
    @Override
    public void method_43596(class_7439 packet) {
        if (packet.comp_906()) {
            field_3690.field_1705.method_1758(packet.comp_763(), false);
            LoggerFactory.getLogger("Minecraft").info("[ACTION BAR] {}", packet.comp_763().getString());
        } else {
            field_3690.field_1705.method_1743().method_1812(packet.comp_763());
            LoggerFactory.getLogger("Minecraft").info("[CHAT] {}", packet.comp_763().getString());
        }
    }

    void setWorld(class_638 world) {
    }

    /** What the server's player-list packets would do: the list holds exactly the server's players. */
    void syncPlayerList() {
        Set<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            online.add(player.method_5667());
            field_3693.computeIfAbsent(player.method_5667(), uuid -> new class_640(player.method_7334(), false));
        }
        field_3693.keySet().retainAll(online);
    }

    /** A command typed in chat ("/" left out): the server runs it as this connection's player. */
    public void method_45730(String command) {
        class_3222 player = getServerPlayer();
        if (player != null) {
            server.method_3734().method_44252(player.method_5671(), command);
        }
    }
}
