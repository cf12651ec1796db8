// Stand-in for Minecraft 1.20.1's MinecraftClient (not the real game): a client without a window, joined to an
// integrated server in the same JVM. tick() runs one client tick, method_1523 (render) one frame. Plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.joml.Matrix4f;

public class class_310 implements Executor {
    private static final int FULL_LIGHT = 0xF000F0;
    private static class_310 field_1700;
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312();
    public final class_327 field_1772 = new class_327();
    private final class_1041 field_1704 = new class_1041(854, 480, 2.0);
    private final class_1071 field_1707 = new class_1071();
    private final class_918 field_1742 = new class_918();
    public final class_329 field_1705;
    private final class_4184 camera = new class_4184();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    private class_1132 field_1766;
    private class_634 networkHandler;
    /** The last frame: its draw calls and the vertices its entity renderers emitted. */
    private class_332 lastFrame;
    private class_4597.class_4598 lastFrameVertices;
    /**
     * Never assigned here, so the partial tick passed to rendering and returned by method_1488
     * stays 1.0, unlike Minecraft, where it varies within each tick from 0 toward 1.
     */
    private float tickDelta = 1.0F;

    public class_310() {
        field_1700 = this;
        this.field_1705 = new class_329(this, field_1742);
    }

    public static class_310 method_1551() {
        return field_1700;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1132 method_1576() {
        return field_1766;
    }

    public boolean method_1542() {
        return field_1766 != null;
    }

    public class_1071 method_1582() {
        return field_1707;
    }

    public class_1041 method_22683() {
        return field_1704;
    }

    public class_4184 getCamera() {
        return camera;
    }

    public float method_1488() {
        return tickDelta;
    }

    /** Queued work runs on the client at the start of its next tick. */
    @Override
    public void execute(Runnable task) {
        // Always queued, even when called on the client thread, and run only from method_1574;
        // Minecraft's client runs such a task at once when it is already on its own thread.
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, field_1704.method_4486(), field_1704.method_4502());
        }
    }

    /**
     * Joins the integrated server as the given profile: the client's end of the connection exists first (so packets
     * the server sends while the player joins arrive), then the server's player manager lets the player in, then the
     * client world and the local player are made and ClientPlayConnectionEvents.JOIN fires.
     */
    public void joinIntegratedServer(class_1132 server, GameProfile profile) {
        this.field_1766 = server;
        class_634 handler = new class_634(this, server, profile);
        this.networkHandler = handler;
        ServerPlayNetworking.clientDelivery = (player, channel, buf) ->
            networkHandler == handler && player.method_5667().equals(profile.getId())
                && ClientPlayNetworking.receive(this, handler, channel, buf);
        server.connectLocalPlayer(profile);
        class_3222 serverPlayer = handler.getServerPlayer();
        class_638 world = new class_638(handler, serverPlayer.method_51469());
        handler.setWorld(world);
        this.field_1687 = world;
        this.field_1724 = new class_746(this, world, handler, profile);
        handler.syncPlayerList();
        field_1724.syncFromServer(serverPlayer);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, this);
    }

    public void method_18099() {
        if (networkHandler == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        ServerPlayNetworking.clientDelivery = null;
        this.networkHandler = null;
        this.field_1687 = null;
        this.field_1724 = null;
        this.field_1755 = null;
        // Only drops the reference to the integrated server; Minecraft's disconnect also stops
        // that server.
        this.field_1766 = null;
    }

    /** One client tick: queued tasks, START_CLIENT_TICK, the local player's input and state, END_CLIENT_TICK. */
    public void method_1574() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        field_1705.method_1748();
        if (field_1724 != null && networkHandler != null) {
            networkHandler.syncPlayerList();
            class_3222 serverPlayer = networkHandler.getServerPlayer();
            if (serverPlayer != null) {
                field_1687.setServerWorld(serverPlayer.method_51469());
                field_1724.syncFromServer(serverPlayer);
            }
            if (field_1755 == null) {
                field_1724.field_3913.method_3129(false, 0.0F);
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: camera update, the entity renderers of the world's entities, the HUD, then the open screen. */
    public void method_1523(boolean tick) {
        class_4597.class_4598 vertices = new class_4597.class_4598();
        class_332 context = new class_332(this, vertices);
        if (field_1687 != null && field_1724 != null) {
            camera.method_19321(field_1687, field_1724, false, false, tickDelta);
            renderEntities(vertices);
            field_1705.method_1753(context, tickDelta);
        }
        if (field_1755 != null) {
            int mouseX = (int) (field_1729.method_1603() / field_1704.method_4495());
            int mouseY = (int) (field_1729.method_1604() / field_1704.method_4495());
            field_1755.method_25394(context, mouseX, mouseY, tickDelta);
        }
        this.lastFrame = context;
        this.lastFrameVertices = vertices;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(class_4597.class_4598 vertices) {
        class_243 cameraPos = camera.method_19326();
        class_4587 view = new class_4587();
        view.method_22907(class_7833.field_40714.rotationDegrees(camera.method_19329()));
        view.method_22907(class_7833.field_40716.rotationDegrees(camera.method_19330() + 180.0F));
        // Fixed 70-degree field of view, where Minecraft takes it from the FOV option.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
            field_1704.method_4489() / (float) field_1704.method_4502() / (float) field_1704.method_4495(), 0.05F, 256.0F);
        class_4604 frustum = new class_4604(view.method_23760().method_23761(), projection);
        frustum.method_23088(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350);
        List<class_1297> entities = new ArrayList<>();
        field_1687.method_18112().forEach(entities::add);
        for (class_1297 entity : entities) {
            if (entity == field_1724 || entity.method_5667().equals(field_1724.method_5667())) {
                continue;
            }
            class_897 renderer = rendererFor(entity.method_5864());
            if (renderer == null || !renderer.method_3933(entity, frustum, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350)) {
                continue;
            }
            class_243 pos = entity.method_30950(tickDelta);
            class_4587 matrices = new class_4587();
            matrices.method_22907(class_7833.field_40714.rotationDegrees(camera.method_19329()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(camera.method_19330() + 180.0F));
            matrices.method_22904(pos.field_1352 - cameraPos.field_1352, pos.field_1351 - cameraPos.field_1351, pos.field_1350 - cameraPos.field_1350);
            // Every entity is drawn at full brightness; Minecraft looks up the light at each
            // entity's position.
            renderer.method_3936(entity, entity.method_5705(tickDelta), tickDelta, matrices, vertices, FULL_LIGHT);
        }
    }

    private class_897<?> rendererFor(class_1299<?> type) {
        return renderers.computeIfAbsent(type, key -> {
            class_5617<?> factory = EntityRendererRegistry.get(key);
            // Renderers are built lazily, the first time an entity of that type is drawn;
            // Minecraft builds all of them when resources reload.
            return factory == null ? null : factory.create(new class_5617.class_5618(field_1742, field_1772));
        });
    }

    /** The last frame's draw context (its draw calls). */
    public class_332 lastFrame() {
        return lastFrame;
    }

    /** The vertices the entity renderers emitted in the last frame, per render layer. */
    public class_4597.class_4598 lastFrameVertices() {
        return lastFrameVertices;
    }
}
