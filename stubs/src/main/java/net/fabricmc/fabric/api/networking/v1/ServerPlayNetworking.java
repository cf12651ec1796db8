// Stand-in for Fabric API's ServerPlayNetworking (not the real library): plain, runs the mod's code.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Packets go through a real byte buffer. Server to client: handed to {@link #clientDelivery} (set by a client
 * in the same JVM), and always recorded in {@link #sent}. Client to server: the client calls {@link #receive}.
 */
public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static final int MAX_RECORDED = 4096;
    private static final List<SentPacket> SENT = new ArrayList<>();
    /** Set by the client side in the same JVM; returns true when it took the packet. */
    public static volatile ClientDelivery clientDelivery;

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** A connected player can receive every play channel (the client side of this mod registers them all). */
    public static boolean canSend(class_3222 player, class_2960 channel) {
        return player != null && player.field_13987 != null && !player.method_31481();
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        synchronized (SENT) {
            if (SENT.size() >= MAX_RECORDED) {
                SENT.remove(0);
            }
            SENT.add(new SentPacket(player.method_5667(), channel, data));
        }
        ClientDelivery delivery = clientDelivery;
        if (delivery != null) {
            delivery.deliver(player, channel, new class_2540(Unpooled.wrappedBuffer(data)));
        }
    }

    /** Client to server: runs the receiver registered for the channel; false when there is none. */
    public static boolean receive(class_3222 player, class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        MinecraftServer server = player.method_5682();
        if (handler == null || server == null) {
            return false;
        }
        handler.receive(server, player, player.field_13987, buf, (id, reply) -> send(player, id, reply));
        return true;
    }

    /** A copy of the packets sent so far, oldest first. */
    public static List<SentPacket> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSent() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }

    @FunctionalInterface
    public interface ClientDelivery {
        boolean deliver(class_3222 player, class_2960 channel, class_2540 buf);
    }

    public record SentPacket(UUID player, class_2960 channel, byte[] data) {
        public class_2540 buf() {
            return new class_2540(Unpooled.wrappedBuffer(data));
        }
    }
}
