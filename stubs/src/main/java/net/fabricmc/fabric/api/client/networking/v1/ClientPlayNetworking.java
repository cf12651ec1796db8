// Stand-in for Fabric API's ClientPlayNetworking (not the real library): plain, runs the mod's code.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Packets travel through a real byte buffer. Client to server: handed to {@link ServerPlayNetworking#receive} with
 * the connection's server player (same JVM). Server to client: the client's connection calls {@link #receive}.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** The client is connected to a server (every play channel of this mod is served there). */
    public static boolean canSend(class_2960 channel) {
        class_634 handler = class_310.method_1551().method_1562();
        return handler != null && handler.getServerPlayer() != null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null || handler.getServerPlayer() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        ServerPlayNetworking.receive(handler.getServerPlayer(), channel, new class_2540(Unpooled.wrappedBuffer(data)));
    }

    /** Server to client: runs the receiver registered for the channel; false when there is none. */
    public static boolean receive(class_310 client, class_634 handler, class_2960 channel, class_2540 buf) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver == null) {
            return false;
        }
        receiver.receive(client, handler, buf, ClientPlayNetworking::send);
        return true;
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
