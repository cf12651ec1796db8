// Stand-in for Minecraft 1.20.1's ServerWorld (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.server.MinecraftServer;

/** A server world: entities (through its entity manager), chunks, persistent states, raids, clocks, weather, sleep. */
public class class_3218 extends class_1937 implements class_5425 {
    private final MinecraftServer field_13959;
    private final class_5268 field_24456;
    private final class_5579<class_1297> field_26935;
    private final class_3215 field_24624;
    private final class_26 persistentStateManager;
    private final class_3767 field_17709;
    private final class_2881 field_25142;

    /** folder: this world's save folder (data/ and entities/ go under it). */
    public class_3218(MinecraftServer server, class_5268 properties, class_5321<class_1937> registryKey, class_2874 dimension, Path folder, class_2680... generatorLayers) {
        super(properties, registryKey, dimension, false, generatorLayers);
        this.field_13959 = server;
        this.field_24456 = properties;
        this.field_24624 = new class_3215(this, folder.resolve("region").resolve("chunks.dat").toFile());
        this.field_26935 = new class_5579<>(new class_5565(folder.resolve("entities").toFile()),
                nbt -> class_1299.method_17842(nbt, this, entity -> entity));
        this.persistentStateManager = new class_26(folder.resolve("data").toFile(), server.method_3855());
        this.field_17709 = persistentStateManager.method_17924(nbt -> class_3767.method_77(this, nbt), () -> new class_3767(this), "raids");
        // The dragon fight gets seed 0 and default data, not the world seed and the saved fight
        // state that Minecraft passes.
        this.field_25142 = registryKey == field_25181 ? new class_2881(this, 0L, class_2881.class_8576.DEFAULT) : null;
        method_8621().method_17905(properties.method_27422());
        method_8533();
    }

    @Override
    protected class_2818 chunkAt(int chunkX, int chunkZ) {
        return field_24624.loadChunk(chunkX, chunkZ);
    }

    @Override
    protected Iterable<class_1297> entities() {
        return field_26935.all();
    }

    @Override
    public MinecraftServer method_8503() {
        return field_13959;
    }

    @Override
    public class_3218 method_8410() {
        return this;
    }

    /** getChunkManager */
    public class_3215 method_14178() {
        return field_24624;
    }

    /** getPersistentStateManager */
    public class_26 method_17983() {
        return persistentStateManager;
    }

    /** getRaidManager */
    public class_3767 method_19495() {
        return field_17709;
    }

    /** getRaidAt */
    public class_3765 method_19502(class_2338 pos) {
        return field_17709.method_19209(pos, 9216);
    }

    /** getEnderDragonFight: null outside the End. */
    public class_2881 method_29198() {
        return field_25142;
    }

    /** tick: border, weather, clocks and scheduled events, sleep, spawning, raids, then every entity. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        method_8621().method_11982();
        method_39501();
        method_8533();
        method_29203();
        method_8448();
        field_24624.method_12128(method_8407() != class_1267.field_5801, true);
        field_24624.method_14161();
        field_17709.method_16539();
        field_26935.tickLoad();
        for (class_1297 entity : field_26935.all()) {
            if (!entity.method_31481() && !entity.method_5765()) {
                method_18762(entity);
            }
        }
        field_26935.purgeRemoved();
    }

    /** tickEntity: one entity's tick (the freeze mixin hooks here). */
    public void method_18762(class_1297 entity) {
        entity.method_22862();
        entity.field_6012++;
        entity.method_5773();
    }

    /** tickTime: the world clock, the day clock (doDaylightCycle) and, in the overworld, the scheduled events. */
    protected void method_29203() {
        long time = field_24456.method_188() + 1L;
        field_24456.method_29034(time);
        if (method_27983() == field_25179) {
            field_24456.method_143().method_988(field_13959, time);
        }
        if (method_8450().method_8355(class_1928.field_19396)) {
            field_24456.method_29035(field_24456.method_217() + 1L);
        }
    }

    /** tickWeather: the clear, rain and thunder countdowns; rain changes are sent to the players. */
    private void method_39501() {
        boolean wasRaining = method_8419();
        if (method_8597().comp_642()) {
            int clear = field_24456.method_155();
            int thunderTime = field_24456.method_145();
            int rainTime = field_24456.method_190();
            boolean thundering = field_24456.method_203();
            boolean raining = field_24456.method_156();
            if (clear > 0) {
                clear--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) {
                    if (--thunderTime == 0) {
                        thundering = !thundering;
                    }
                } else {
                    thunderTime = thundering ? 3600 + field_9229.method_43048(12000) : 12000 + field_9229.method_43048(168000);
                }
                if (rainTime > 0) {
                    if (--rainTime == 0) {
                        raining = !raining;
                    }
                } else {
                    rainTime = raining ? 12000 + field_9229.method_43048(12000) : 12000 + field_9229.method_43048(168000);
                }
            }
            field_24456.method_173(thunderTime);
            field_24456.method_164(rainTime);
            field_24456.method_167(clear);
            field_24456.method_147(thundering);
            field_24456.method_157(raining);
            field_9251 = Math.max(0.0F, Math.min(1.0F, field_9251 + (thundering ? 0.01F : -0.01F)));
            method_8519(field_9253 + (raining ? 0.01F : -0.01F));
        }
        if (wasRaining != method_8419()) {
            // Only rain start and stop are sent, to all players; Minecraft also sends rain and
            // thunder gradient updates whenever they change.
            field_13959.method_3760().method_14581(new class_2668(wasRaining ? class_2668.field_25647 : class_2668.field_25646, 0.0F));
        }
    }

    /** setWeather: clear duration, rain duration (also the thunder duration), raining, thundering. */
    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        field_24456.method_167(clearDuration);
        field_24456.method_164(rainDuration);
        field_24456.method_173(rainDuration);
        field_24456.method_157(raining);
        field_24456.method_147(thundering);
    }

    /** setTimeOfDay */
    public void method_29199(long timeOfDay) {
        field_24456.method_29035(timeOfDay);
    }

    /** updateSleepingPlayers: when every non-spectator player here has slept long enough, and each sleeper is allowed to, morning comes. */
    private void method_8448() {
        // Every non-spectator must have slept long enough; the playersSleepingPercentage game rule
        // that Minecraft checks plays no part here.
        List<class_3222> players = method_18456();
        boolean anyone = false;
        for (class_3222 player : players) {
            if (player.method_7325()) {
                continue;
            }
            if (!player.method_7276()) {
                return;
            }
            anyone = true;
        }
        if (!anyone) {
            return;
        }
        for (class_3222 player : players) {
            if (!player.method_7325() && !EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player)) {
                return;
            }
        }
        if (method_8450().method_8355(class_1928.field_19396)) {
            long time = field_24456.method_217() + 24000L;
            method_29199(time - time % 24000L);
        }
        method_23660();
        if (field_24456.method_156()) {
            // Clears the weather whenever it is raining, without the doWeatherCycle check
            // Minecraft makes first.
            method_27910(0, 0, false, false);
        }
    }

    /** wakeSleepingPlayers */
    private void method_23660() {
        for (class_3222 player : method_18456()) {
            if (player.method_6113()) {
                player.method_7358(false, false);
            }
        }
    }

    @Override
    public List<class_3222> method_18456() {
        // Builds a new list from the entity manager on each call, so changing it does not affect
        // the world; Minecraft returns its own player list.
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : field_26935.all()) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() {
        return field_26935.all();
    }

    /** getEntity(UUID) */
    public class_1297 method_14190(UUID uuid) {
        return field_26935.get(uuid);
    }

    @Override
    public class_1297 method_8469(int id) {
        return field_26935.get(id);
    }

    /** addEntity: false for a removed entity or a UUID already here. */
    private boolean method_14175(class_1297 entity) {
        if (entity.method_31481()) {
            return false;
        }
        return field_26935.method_31818(entity);
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        return method_14175(entity);
    }

    /** spawnNewEntityAndPassengers: false when any of them is already here. */
    public boolean method_30736(class_1297 entity) {
        if (entity.method_24204().map(class_1297::method_5667).anyMatch(uuid -> field_26935.get(uuid) != null)) {
            return false;
        }
        method_30771(entity);
        return true;
    }

    /** onPlayerConnected */
    public void method_18213(class_3222 player) {
        method_18771(player);
    }

    /** onPlayerTeleport */
    public void method_18207(class_3222 player) {
        method_18771(player);
    }

    /** addPlayer */
    private void method_18771(class_3222 player) {
        class_1297 present = field_26935.get(player.method_5667());
        if (present != null && present != player) {
            present.method_31472();
            field_26935.purgeRemoved();
        }
        field_26935.method_31818(player);
    }

    /** Stand-in: takes a player out of this world without removing the entity (leaving, or changing world). */
    public void removePlayerEntry(class_3222 player) {
        field_26935.forget(player);
    }

    /** spawnParticles(viewer, particle, force, x, y, z, count, dx, dy, dz, speed): sent to that player when near enough to see them. */
    public boolean method_14166(class_3222 viewer, class_2394 particle, boolean force, double x, double y, double z, int count, double deltaX, double deltaY, double deltaZ, double speed) {
        return method_14191(viewer, force, x, y, z,
            new class_2675(particle, force, x, y, z, (float) deltaX, (float) deltaY, (float) deltaZ, (float) speed, count));
    }

    /** spawnParticles(particle, x, y, z, count, dx, dy, dz, speed): how many players were sent them. */
    public int method_14199(class_2394 particle, double x, double y, double z, int count, double deltaX, double deltaY, double deltaZ, double speed) {
        class_2675 packet = new class_2675(particle, false, x, y, z, (float) deltaX, (float) deltaY, (float) deltaZ, (float) speed, count);
        int sent = 0;
        for (class_3222 player : method_18456()) {
            if (method_14191(player, false, x, y, z, packet)) {
                sent++;
            }
        }
        return sent;
    }

    /** sendToPlayerIfNearby */
    private boolean method_14191(class_3222 player, boolean force, double x, double y, double z, class_2596<?> packet) {
        if (player.method_51469() != this || player.method_5649(x, y, z) > (force ? 512.0 * 512.0 : 32.0 * 32.0)) {
            return false;
        }
        player.field_13987.method_14364(packet);
        return true;
    }

    @Override
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** Stand-in save: persistent states and entities. */
    public void save() {
        field_24624.method_17298(true);
        persistentStateManager.method_125();
        field_26935.method_31829();
    }

    @Override
    public void close() {
        field_26935.close();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + method_27983().method_29177() + "]";
    }
}
