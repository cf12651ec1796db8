// Stand-in for Minecraft 1.20.1's ServerPlayNetworkHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

/**
 * A player's connection on the server. Packets sent are kept in order (sentPackets) and, when a client in the same
 * JVM is attached (attachClient), applied to it at once. The game's constructor also takes the connection.
 */
public class class_3244 implements class_5629 {
    public class_3222 field_14140;
    private final List<class_2596<?>> sent = new ArrayList<>();
    private class_2602 client;
    private int teleports;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.field_14140 = player;
        player.field_13987 = this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_14364(class_2596<?> packet) {
        sent.add(packet);
        if (client != null) {
            ((class_2596<class_2602>) packet).method_11054(client);
        }
    }

    /** requestTeleport: the player is put there (the client would confirm it) */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        teleports++;
        field_14140.method_5808(x, y, z, yaw, pitch);
    }

    /** Stand-in: every packet sent to this player so far. */
    public List<class_2596<?>> sentPackets() {
        return sent;
    }

    /** Stand-in: a client (in the same JVM) that receives this player's packets from now on. */
    public void attachClient(class_2602 listener) {
        this.client = listener;
    }
}
