package com.example.returnbydeath;
import com.example.returnbydeath.mixin.CreeperEntityAccessor;
import com.example.returnbydeath.mixin.EnderDragonFightAccessor;
import com.example.returnbydeath.mixin.EntityRemovedAccessor;
import com.example.returnbydeath.mixin.PersistentStateManagerAccessor;
import com.example.returnbydeath.mixin.RaidManagerAccessor;
import com.example.returnbydeath.mixin.ServerEntityManagerAccessor;
import com.example.returnbydeath.mixin.ServerStatHandlerAccessor;
import com.example.returnbydeath.mixin.ServerWorldEntityManagerAccessor;
import com.example.returnbydeath.mixin.StatHandlerAccessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1267;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1541;
import net.minecraft.class_1548;
import net.minecraft.class_155;
import net.minecraft.class_1588;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_233;
import net.minecraft.class_234;
import net.minecraft.class_236;
import net.minecraft.class_2382;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2668;
import net.minecraft.class_266;
import net.minecraft.class_2680;
import net.minecraft.class_268;
import net.minecraft.class_26;
import net.minecraft.class_2703;
import net.minecraft.class_2761;
import net.minecraft.class_2783;
import net.minecraft.class_2784;
import net.minecraft.class_2818;
import net.minecraft.class_2876;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_2995;
import net.minecraft.class_3002;
import net.minecraft.class_3004;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.class_3445;
import net.minecraft.class_3730;
import net.minecraft.class_3765;
import net.minecraft.class_3767;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_5268;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.class_5483;
import net.minecraft.class_5575;
import net.minecraft.class_5579;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MOD_FOLDER = ".return_by_death";
    private static final String STATE_FILE = "state.json";
    private static final String BASE_SLOT_NAME = "snapshot_0";
    private static final String LATEST_SLOT_NAME = "snapshot_1";
    /**
     * Resolves to "snapshot_0_runtime.nbt"; the LATEST file is "snapshot_1_runtime.nbt".
     */
    private static final String BASE_RUNTIME_FILE = BASE_SLOT_NAME + "_runtime.nbt";
    private static final String LATEST_RUNTIME_FILE = LATEST_SLOT_NAME + "_runtime.nbt";
    private static final int RUNTIME_SNAPSHOT_VERSION = 3;
    private static final int BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS = 8;
    private static final double ENTITY_SNAPSHOT_RADIUS = 128.0D;
    private static final int CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS = 128;
    private static final int TNT_STABILIZATION_TICKS = 2;
    private static final int CREATE_CONTRAPTION_DUPLICATE_CLEANUP_TICKS = 20;
    private static final int CREATE_STOPPED_CONTRAPTION_STABILIZATION_TICKS = 40;
    private static final int PLAYER_ROLLBACK_STABILIZATION_TICKS = 5;
    private static final int PLAYER_ROLLBACK_STABILIZATION_INPUT_FREEZE_BUFFER_TICKS = 3;
    private static final int ENTITY_ROLLBACK_FREEZE_TICKS = 20;
    private static final double ENTITY_ROLLBACK_FREEZE_RADIUS = 32.0D;
    private static final int RUNTIME_SNAPSHOT_FLUSH_INTERVAL_TICKS = 600;
    private static final int POST_ROLLBACK_AUTO_SAVE_COOLDOWN_TICKS = 100;
    private static final int SATELLA_FAST_ROLLBACK_WINDOW_TICKS = 100;
    private static final int SATELLA_SINGLEPLAYER_FAST_ROLLBACK_THRESHOLD = 5;
    private static final int SATELLA_MULTIPLAYER_FAST_ROLLBACK_THRESHOLD = 10;
    private static final int SATELLA_FINAL_ROLLBACK_THRESHOLD = 5;
    private static final int SATELLA_FINAL_ROLLBACK_ALL_ONLINE_PLAYERS_THRESHOLD = 10;
    private static final int WITCH_FRAGRANCE_AURA_INTERVAL_TICKS = 20;
    private static final int WITCH_FRAGRANCE_EFFECT_DURATION_TICKS = 60;
    private static final int WITCH_FRAGRANCE_EFFECT_REFRESH_TICKS = 40;
    private static final int WITCH_FRAGRANCE_MAX_HOSTILE_BUFF_LEVEL = 50;
    private static final int WITCH_FRAGRANCE_BASE_RADIUS = 12;
    private static final int WITCH_FRAGRANCE_SPAWN_RADIUS = 50;
    private static final int WITCH_FRAGRANCE_DAYLIGHT_SPAWN_ATTEMPTS = 4;
    private static final int WITCH_FRAGRANCE_DAYLIGHT_LOCAL_HOSTILE_CAP = 16;
    /**
     * This is the square of the minimum spawn distance: 24 * 24 = 576, so spawns closer than 24
     * blocks are rejected without a square root.
     */
    private static final double WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED = 576.0D;
    private static final int WITCH_FRAGRANCE_BUFF_LAYER_STEP = 10;
    private static final int WITCH_FRAGRANCE_NIGHT_SPAWN_MULTIPLIER_STEP = 10;
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_LEVEL = 5;
    private static final int DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS = 20;
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_DURATION_TICKS = 600;
    private static final double DEATH_ROLLBACK_STRESS_INCREASE = 1.0D;
    private static final int CHAINED_DEATH_ROLLBACK_WINDOW_TICKS = 200;
    private static final int CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY_TICKS = 200;
    private static final float CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY = 1.0F;
    /**
     * A constant id lets the same max-health modifier be identified again on later calls and after
     * restarts.
     * This fixed UUID is how the penalty modifier is found, replaced and removed across calls. If
     * it changes, modifiers already on players would no longer be found or cleared.
     */
    private static final UUID CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID = UUID.fromString("cd7d9438-5bf7-4c08-92c4-f3b6b3183814");
    private static final String IMMERSIVE_PORTALS_CORE_MOD_ID = "imm_ptl_core";
    private static final String IMMERSIVE_PORTALS_PORTAL_API_CLASS = "qouteall.imm_ptl.core.api.PortalAPI";
    private static final String VALKYRIEN_SKIES_MOD_ID = "valkyrienskies";
    private static final String EUREKA_MOD_ID = "vs_eureka";
    private static final String VALKYRIEN_SHIP_DATA_PERSISTENT_STATE_ID = "vs_ship_data";
    private static final String VS_GAME_UTILS_CLASS = "org.valkyrienskies.mod.common.VSGameUtilsKt";
    private static final String VS_SHIP_MOUNTING_ENTITY_CLASS = "org.valkyrienskies.mod.common.entity.ShipMountingEntity";
    private static final String VS_SEATED_CONTROLLING_PLAYER_CLASS = "org.valkyrienskies.mod.api.SeatedControllingPlayer";
    private static final String EUREKA_SHIP_CONTROL_CLASS = "org.valkyrienskies.eureka.ship.EurekaShipControl";
    private static final String VS_BODY_TRANSFORM_IMPL_CLASS = "org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl";
    private static final String VS_BODY_TRANSFORM_CLASS = "org.valkyrienskies.core.api.bodies.properties.BodyTransform";
    private static final String VS_BODY_KINEMATICS_CLASS = "org.valkyrienskies.core.api.bodies.properties.BodyKinematics";
    private static final String VS_CORE_COMMANDS_CLASS = "org.valkyrienskies.core.internal.VsiCoreCommands";
    private static final String VS_SERVER_SHIP_WORLD_CLASS = "org.valkyrienskies.core.api.world.ServerShipWorld";
    private static final String VS_SERVER_SHIP_CLASS = "org.valkyrienskies.core.api.ships.ServerShip";
    private static final String VS_SHIP_TELEPORT_DATA_CLASS = "org.valkyrienskies.core.internal.ShipTeleportData";
    private static final String VS_SHIP_TELEPORT_DATA_IMPL_CLASS = "org.valkyrienskies.core.impl.game.ShipTeleportDataImpl";
    private static final String JOML_VECTOR3D_CLASS = "org.joml.Vector3d";
    private static final String JOML_VECTOR3DC_CLASS = "org.joml.Vector3dc";
    private static final String JOML_QUATERNIOND_CLASS = "org.joml.Quaterniond";
    private static final String JOML_QUATERNIONDC_CLASS = "org.joml.Quaterniondc";
    private static final String CREATE_BELT_BLOCK_ENTITY_CLASS = "com.simibubi.create.content.kinetics.belt.BeltBlockEntity";
    /**
     * Create contraption entities are matched by their namespaced id strings.
     */
    private static final Set<String> CREATE_CONTRAPTION_ENTITY_IDS = Set.of(
            "create:contraption",
            "create:stationary_contraption",
            "create:gantry_contraption",
            "create:carriage_contraption"
    );

    /**
     * Each slot maps to a fixed directory name: BASE to "snapshot_0" and LATEST to "snapshot_1".
     * Scheduled world saves always write LATEST.
     * Each directory name is also the prefix of the slot's runtime file, e.g. "snapshot_0" gives
     * "snapshot_0_runtime.nbt".
     */
    public enum SnapshotSlot {
        BASE(BASE_SLOT_NAME),
        LATEST(LATEST_SLOT_NAME);

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return directory;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Daemon threads, so queued snapshot writes never keep the JVM alive at shutdown. Threads are
     * created on demand and reused while idle.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "return-by-death-io");
        t.setDaemon(true);
        return t;
    });

    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    // Track who is currently performing a rollback
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The queue and sets are concurrent collections. activeRollbackPlayers holds players whose
     * rollback is queued or running.
     */
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();
    /**
     * Entries are polled and put back on every tick pass, so a concurrent queue is used. The map
     * is keyed by dimension plus packed position, so stabilizing the same controller again
     * replaces its entry and restarts its countdown instead of adding a second one.
     */
    private final Queue<PendingCreateContraptionCleanup> pendingCreateContraptionCleanups = new ConcurrentLinkedQueue<>();
    private final Map<String, PendingStoppedCreateContraptionStabilization> pendingStoppedCreateContraptionStabilizations = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<>();
    private final List<RollbackEntityFreeze> activeRollbackEntityFreezes = new ArrayList<>();
    /**
     * Maps each state object back to its dimension and id.
     * Weak keys let entries drop once a persistent state object is no longer strongly reachable.
     * WeakHashMap is not thread-safe, hence the synchronized wrapper.
     */
    private final Map<class_18, PersistentStateReference> persistentStateReferences
            = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys are compared by reference, not equals(), so each class_26 instance keeps its own
     * factory map. The map is synchronized, but computeIfAbsent plus putIfAbsent still needs the
     * outer lock to act as one step.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories
            = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending save per player UUID. A later schedule for the same player
     * replaces the earlier one.
     */
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private final Map<UUID, SatellaRollbackState> satellaRollbackStates = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending world save. A new schedule overwrites it, including its due tick.
     */
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private MinecraftServer currentServer = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    /**
     * Long.MIN_VALUE never equals a real tick count, so the first call is never skipped, even at
     * tick 0.
     * Long.MIN_VALUE marks that no sleep snapshot has been scheduled yet; onServerStopped resets
     * it to that value.
     */
    private long lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    private long serverTicks = 0L;
    private boolean immersivePortalsTeleportMethodResolved;
    private boolean immersivePortalsTeleportFailureLogged;
    private Method immersivePortalsTeleportEntityMethod;
    /**
     * These flags are static, so each failure is logged once per JVM rather than once per manager.
     */
    private static volatile boolean valkyrienSkiesFailureLogged;
    private static volatile boolean valkyrienSkiesTeleportFailureLogged;
    /**
     * Set once, so the shipyard warning is logged a single time per JVM rather than on every
     * block.
     */
    private static volatile boolean valkyrienSkiesShipyardFailureLogged;
    private static volatile boolean eurekaShipControlFailureLogged;
    private static volatile boolean eurekaMountedPlayerRepairFailureLogged;
    /**
     * Reflective lookups are cached statically and shared by all instances.
     */
    private static Method valkyrienIsBlockInShipyardMethod;
    private static Method valkyrienIsChunkInShipyardMethod;
    private static Method valkyrienGetLoadedShipManagingPosMethod;

    /**
     * True from the first death until every active player is released, even before the queued
     * rollback has been taken off the queue.
     */
    public boolean hasPendingDeathRollback() {
        return !activeRollbackPlayers.isEmpty() || !pendingDeathRollbacks.isEmpty();
    }

    /**
     * The only requirement checked is that a server exists.
     */
    private boolean isRollbackSupportedServer(MinecraftServer server) {
        return server != null;
    }

    // Dedicated servers and sessions with more than one player roll back everyone online.
    private boolean shouldRollbackAllOnlinePlayers(MinecraftServer server) {
        // method_14571 is queried on each call, so the answer follows the current player count.
        return server.method_3816() || server.method_3760().method_14571().size() > 1;
    }

    public void onPlayerJoin(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        warnValkyrienSkiesReloadDriveIssue(player);

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        if (!context.state.hasBaseSnapshot) {
            // First join with no base snapshot: capture BASE, then LATEST. The continuation is
            // posted back through server.execute, because thenRun may run on the thread that
            // completed the capture.
            captureSnapshot(player, SnapshotSlot.BASE, false).thenRun(() -> server.execute(() -> primeLatestSnapshotIfAbsent(player)));
        } else {
            // Runtime snapshots are loaded from disk lazily, only when none is active yet.
            if (context.getActiveRuntimeSnapshot() == null) {
                context.loadRuntimeSnapshots();
            }
            ensurePlayerSnapshotForActiveSnapshot(context, player);
        }
    }

    private void primeLatestSnapshotIfAbsent(class_3222 player) {
        // The player may have left by the time the BASE capture finishes.
        if (player == null || player.method_31481()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        // Skips when LATEST already exists or a capture is running, so two captures never overlap
        // on one context.
        if (context.state.hasLatestSnapshot || context.snapshotInProgress.get()) {
            return;
        }

        captureSnapshot(player, SnapshotSlot.LATEST, false);
    }

    private void warnValkyrienSkiesReloadDriveIssue(class_3222 player) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        String version = FabricLoader.getInstance().getModContainer(VALKYRIEN_SKIES_MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        ServerMessages.sendChat(player, ServerMessages.Key.VALKYRIEN_SKIES_WARNING, version);
    }

    public void onBedBlockUsed(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        // A lone player on a non-dedicated server gets a full world save. Otherwise only this
        // player's snapshot is scheduled, with the delay chosen by method_3816.
        if (!shouldRollbackAllOnlinePlayers(server)) {
            scheduleWorldSnapshotSave(
                    player,
                    context,
                    ReturnByDeathServerConfig.singleplayerBedWorldSaveDelayTicks()
            );
            return;
        }

        // In shared sessions, a pending world save suppresses the per-player bed save.
        if (pendingWorldSnapshotSave != null) {
            return;
        }

        schedulePlayerSnapshotSave(
                player,
                context,
                server.method_3816()
                        ? ReturnByDeathServerConfig.serverBedPlayerSaveDelayTicks()
                        : ReturnByDeathServerConfig.multiplayerBedPlayerSaveDelayTicks()
        );
    }

    public void onSleepTimeResetAllowed(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (!isRollbackSupportedServer(server) || !shouldRollbackAllOnlinePlayers(server)) {
            return;
        }

        // Several players can reach this in the same tick. Only the first schedules a world save
        // for that tick.
        if (lastSleepWorldSnapshotScheduledTick == serverTicks) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        lastSleepWorldSnapshotScheduledTick = serverTicks;
        scheduleWorldSnapshotSave(
                player,
                context,
                ReturnByDeathServerConfig.multiplayerSleepWorldSaveDelayTicks()
        );
    }

    private void ensurePlayerSnapshotForActiveSnapshot(WorldContext context, class_3222 player) {
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            return;
        }

        // The snapshot is written only when this player was newly recorded. Rejoining players do
        // not cause a rewrite.
        if (snapshot.recordPlayerIfAbsent(player)) {
            context.persistRuntimeSnapshotAsync(snapshot.slot, snapshot, ioExecutor);
        }
    }

    /**
     * Returns true only when there is no server or no active runtime snapshot. Every queued or
     * merged rollback returns false, so the death is cancelled and the player is stabilized
     * instead.
     */
    public boolean onAllowDeath(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (!isRollbackSupportedServer(server)) {
            return true;
        }

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            return true;
        }
        // Wrapped in a HashSet because Set.of alone is immutable; this set must stay open to
        // additions after the rollback is queued.
        Set<UUID> deathEffectPlayerUuids = new HashSet<>(Set.of(player.method_5667()));

        PendingRollback pendingRollback;
        if (shouldRollbackAllOnlinePlayers(server)) {
            // While any rollback is in flight, a further death is not queued again. It is only
            // marked as a death trigger on the running rollback.
            if (!activeRollbackPlayers.isEmpty()) {
                markActiveRollbackPlayerAsDeathTrigger(player);
                stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            // The player list is copied once, so the set of players rolled back is fixed at the
            // moment of this death.
            List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
            Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
            List<UUID> playerUuids = new ArrayList<>();
            for (class_3222 serverPlayer : players) {
                UUID playerUuid = serverPlayer.method_5667();
                // Every online player is marked active before the rollback is queued, so
                // hasPendingDeathRollback reports true from this point on.
                activeRollbackPlayers.add(playerUuid);
                playerUuids.add(playerUuid);
                witchFragranceAmplifiers.put(playerUuid, getWitchFragranceAmplifier(serverPlayer));
            }
            pendingRollback = new PendingRollback(
                    player.method_5667(),
                    playerUuids,
                    context,
                    snapshot,
                    witchFragranceAmplifiers,
                    deathEffectPlayerUuids
            );
        } else {
            // Here add() doubles as the duplicate guard: it returns false when this player already
            // has a rollback running, and that case is merged rather than queued.
            if (!activeRollbackPlayers.add(player.method_5667())) {
                markActiveRollbackPlayerAsDeathTrigger(player);
                stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            pendingRollback = new PendingRollback(
                    player.method_5667(),
                    List.of(player.method_5667()),
                    context,
                    snapshot,
                    new HashMap<>(Map.of(player.method_5667(), getWitchFragranceAmplifier(player))),
                    deathEffectPlayerUuids
            );
        }

        // The Satella decision is applied before the rollback is queued, so it is already set when
        // the queue entry becomes visible.
        SatellaDecision satellaDecision = updateSatellaRollbackState(player);
        pendingRollback.applySatellaDecision(player.method_5667(), satellaDecision);
        stabilizePlayerAfterCancelledDeath(player);

        // Queued last, after all fields are set; the queue is concurrent and may be drained
        // elsewhere.
        pendingDeathRollbacks.add(pendingRollback);
        return false;
    }

    private static class SatellaRollbackState {
        long lastRollbackTick;
        int fastRollbackCount;
        boolean forceSpawnOnNextRollback;
        boolean inSpawnChunkPhase;
        class_5321<class_1937> spawnChunkDimension;
        int spawnChunkX;
        int spawnChunkZ;
    }

    /**
     * dueTick is not final, so the due time can be changed after the save is scheduled.
     */
    private static class PendingWorldSnapshotSave {
        final UUID playerUuid;
        final WorldContext context;
        long dueTick;

        private PendingWorldSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
            this.playerUuid = playerUuid;
            this.context = context;
            this.dueTick = dueTick;
        }
    }

    /**
     * Like the world save entry, but per player; dueTick can also be changed after scheduling.
     */
    private static class PendingPlayerSnapshotSave {
        final UUID playerUuid;
        final WorldContext context;
        long dueTick;

        private PendingPlayerSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
            this.playerUuid = playerUuid;
            this.context = context;
            this.dueTick = dueTick;
        }
    }

    /**
     * Penalty state for one player. The penalty counts as active while expiresAtTick is greater
     * than serverTicks, and expiresAtTick is measured on that same counter.
     */
    private static class ChainedDeathRollbackPenalty {
        int stacks;
        long expiresAtTick;

        private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
            this.stacks = stacks;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Keeps the entity's velocity and no-gravity flag from before stabilization, alongside a tick
     * countdown. Both are put back once the countdown ends.
     */
    private static class PendingEntityStabilization {
        final class_5321<class_1937> dimension;
        final UUID entityUuid;
        final class_243 originalVelocity;
        final boolean originalNoGravity;
        int remainingTicks;

        private PendingEntityStabilization(class_5321<class_1937> dimension,
                                          UUID entityUuid,
                                          class_243 originalVelocity,
                                          boolean originalNoGravity,
                                          int remainingTicks) {
            this.dimension = dimension;
            this.entityUuid = entityUuid;
            this.originalVelocity = originalVelocity;
            this.originalNoGravity = originalNoGravity;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * One deferred duplicate-block cleanup for a single dimension. It holds entity UUIDs with
     * their chunks plus search boxes, and it is rerun until remainingTicks reaches 0.
     */
    private static class PendingCreateContraptionCleanup {
        final class_5321<class_1937> dimension;
        final Map<UUID, class_1923> entityChunks;
        final List<class_238> boxes;
        int remainingTicks;

        /**
         * Both collections are copied, so later changes to the caller's map or list do not change
         * this pending cleanup.
         */
        private PendingCreateContraptionCleanup(class_5321<class_1937> dimension,
                                               Map<UUID, class_1923> entityChunks,
                                               List<class_238> boxes,
                                               int remainingTicks) {
            this.dimension = dimension;
            // Both collections are copied, so the callers' maps and lists, including immutable
            // Map.of and List.of values, are never changed or shared. The LinkedHashMap keeps the
            // order in which the UUIDs were added.
            this.entityChunks = new LinkedHashMap<>(entityChunks);
            this.boxes = new ArrayList<>(boxes);
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingStoppedCreateContraptionStabilization {
        final class_5321<class_1937> dimension;
        final class_2338 pos;
        int remainingTicks;

        private PendingStoppedCreateContraptionStabilization(class_5321<class_1937> dimension,
                                                             class_2338 pos,
                                                             int remainingTicks) {
            this.dimension = dimension;
            this.pos = pos;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingPlayerRollbackStabilization {
        final class_5321<class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(class_5321<class_1937> dimension,
                                                   UUID playerUuid,
                                                   SnapshotPoint point,
                                                   int remainingTicks) {
            this.dimension = dimension;
            this.playerUuid = playerUuid;
            this.point = point;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * A frozen sphere around a rollback point that lasts until expiresAtTick. The centre fields
     * are not final, so they can be changed after creation.
     */
    private static class RollbackEntityFreeze {
        final class_5321<class_1937> dimension;
        double x;
        double y;
        double z;
        long expiresAtTick;

        private RollbackEntityFreeze(class_5321<class_1937> dimension,
                                     double x,
                                     double y,
                                     double z,
                                     long expiresAtTick) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.expiresAtTick = expiresAtTick;
        }

        /**
         * Squared distance avoids a square root. Compare it against a squared radius;
         * ENTITY_ROLLBACK_FREEZE_RADIUS of 32 gives 1024.
         */
        private double squaredDistanceTo(double px, double py, double pz) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Identifies a persistent state by its dimension key and string id.
     * Keeps the dimension key rather than the world object, so the world is looked up again from
     * the current server on each use.
     */
    private static class PersistentStateReference {
        final class_5321<class_1937> dimension;
        final String id;

        private PersistentStateReference(class_5321<class_1937> dimension, String id) {
            this.dimension = dimension;
            this.id = id;
        }
    }

    /**
     * Called for a death of a player whose rollback is still queued.
     */
    private void markActiveRollbackPlayerAsDeathTrigger(class_3222 player) {
        UUID playerUuid = player.method_5667();
        // Only a player already part of a queued rollback is marked. The first matching rollback
        // receives the death effects and the satella decision, so a player counts toward only one
        // of them.
        if (!this.activeRollbackPlayers.contains(playerUuid)) {
            return;
        }

        for (PendingRollback pendingRollback : this.pendingDeathRollbacks) {
            if (pendingRollback.playerUuids.contains(playerUuid)) {
                pendingRollback.deathEffectPlayerUuids.add(playerUuid);
                pendingRollback.witchFragranceAmplifiers.put(playerUuid, getWitchFragranceAmplifier(player));
                pendingRollback.applySatellaDecision(playerUuid, updateSatellaRollbackState(player));
                return;
            }
        }
    }

    private void stabilizePlayerAfterCancelledDeath(class_3222 player) {
        // The value set is never below 1.0.
        player.method_6033(Math.max(1.0F, player.method_6063()));
        resetPlayerDeathVisualState(player);
        player.method_20803(0);
        player.field_6017 = 0.0F;
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.method_6012();
        player.method_14217();

        MinecraftServer server = player.method_5682();
        if (server != null) {
            server.method_3760().method_14594(player);
        }

        ReturnByDeathMod.resetDeathVisual(player);
    }

    private void resetPlayerDeathVisualState(class_3222 player) {
        player.field_6213 = 0;
        player.field_6235 = 0;
        player.field_6008 = 0;
        player.method_18380(class_4050.field_18076);
    }

    public void onEndServerTick(MinecraftServer server) {
        if (server == null || !isRollbackSupportedServer(server)) {
            return;
        }

        // Counts only ticks on supported servers. The satella rollback window is measured in these
        // ticks.
        this.serverTicks++;
            tickEurekaMountedPlayerRepair(server);
            tickEntityStabilizations(server);
            tickStoppedCreateContraptionStabilizations(server);
            tickCreateContraptionDuplicateCleanups(server);
            tickPlayerRollbackStabilizations(server);
            tickRollbackEntityFreezes();

            // Only the entries queued before this loop are drained. Rollbacks queued while these
            // are being restored wait for the next tick.
            int pendingCount = this.pendingDeathRollbacks.size();
            for (int i = 0; i < pendingCount; i++) {
                PendingRollback pendingRollback = this.pendingDeathRollbacks.poll();
                if (pendingRollback == null) {
                    return;
                }

                List<class_3222> rollbackPlayers = getPendingRollbackPlayers(server, pendingRollback);
                // None of the queued players are online any more. Release them and drop the
                // rollback.
                if (rollbackPlayers.isEmpty()) {
                    pendingRollback.playerUuids.forEach(this.activeRollbackPlayers::remove);
                    continue;
                }

                try {
                    // The final rollback replaces the normal restore. If it returns false, for
                    // example with no base snapshot or no online players, the regular per-death
                    // restore runs instead.
                    if (pendingRollback.satellaFinalRollback
                            && restoreSatellaFinalSnapshot(server, pendingRollback)) {
                        continue;
                    }

                    List<class_3222> restoredPlayers = restoreRuntimeSnapshot(
                            server,
                            rollbackPlayers,
                            pendingRollback.context,
                            pendingRollback.snapshot,
                            pendingRollback.witchFragranceAmplifiers,
                            pendingRollback.deathEffectPlayerUuids,
                            RollbackOptions.deathRollback(
                                    pendingRollback.forcedSpawnTargets
                            )
                    );
                    ReturnByDeathMod.onDeathRollbackCompleted(
                            server,
                            restoredPlayers,
                            getSnapshotSpectatorPlayers(pendingRollback.snapshot, restoredPlayers)
                    );
                    List<class_3222> deathEffectPlayers = filterDeathEffectPlayers(
                            restoredPlayers,
                            pendingRollback.deathEffectPlayerUuids
                    );
                    applyDeathRollbackStress(deathEffectPlayers);
                    for (class_3222 restoredPlayer : deathEffectPlayers) {
                        applyChainedDeathRollbackHealthPenalty(server, restoredPlayer);
                    }

                    // The next snapshot save is anchored on the first restored player. The
                    // dedicated-server delay is chosen by the same test that limits snapshot
                    // commands to the console.
                    if (!restoredPlayers.isEmpty()) {
                        scheduleWorldSnapshotSave(
                                restoredPlayers.get(0),
                                pendingRollback.context,
                                server.method_3816()
                                        ? ReturnByDeathServerConfig.serverPostRollbackAutoSaveDelayTicks()
                                        : ReturnByDeathServerConfig.postRollbackAutoSaveDelayTicks()
                        );
                    }
                } catch (Exception exception) {
                    LOGGER.error(
                            "Runtime rollback failed for trigger player {}",
                            pendingRollback.triggerPlayerUuid,
                            exception
                    );
                } finally {
                    // Players are released even when restoring throws, or when the satella branch
                    // continues, so later deaths can queue them again.
                    pendingRollback.playerUuids.forEach(this.activeRollbackPlayers::remove);
                }
            }

            // While the countdown is paused, pending saves are pushed back one tick per tick
            // instead of advancing.
            if (ReturnByDeathMod.getSubaruModeManager().shouldPauseSnapshotCountdown()) {
                delayPendingSnapshotSaves(1L);
            } else {
                tickPendingSnapshotSaves(server);
            }
            tickChainedDeathRollbackHealthPenalties();
            // Every 600 ticks dirty snapshots are flushed. The witch fragrance work below runs
            // every 20 ticks.
            if (this.serverTicks % RUNTIME_SNAPSHOT_FLUSH_INTERVAL_TICKS == 0L) {
                flushDirtyRuntimeSnapshots();
            }
            if (this.serverTicks % WITCH_FRAGRANCE_AURA_INTERVAL_TICKS == 0L) {
                applyWitchFragranceAura(server);
                tickWitchFragranceDaylightSpawns(server);
            }

    }

    private void applyDeathRollbackStress(List<class_3222> players) {
        for (class_3222 player : players) {
            // A pending encouragement release replaces the stress increase for this rollback.
            if (ReturnByDeathMod.applyPendingEncouragementReleaseStressReset(player)) {
                continue;
            }

            double stressIncrease = ReturnByDeathMod.consumeDeathRollbackStressIncrease(player, DEATH_ROLLBACK_STRESS_INCREASE);
            ReturnByDeathMod.changeStress(player, stressIncrease);
        }
    }

    private List<class_3222> filterDeathEffectPlayers(List<class_3222> players, Set<UUID> deathEffectPlayerUuids) {
        // No player died during this rollback, so no death effects apply.
        if (deathEffectPlayerUuids.isEmpty()) {
            return List.of();
        }

        List<class_3222> filteredPlayers = new ArrayList<>();
        for (class_3222 player : players) {
            if (deathEffectPlayerUuids.contains(player.method_5667())) {
                filteredPlayers.add(player);
            }
        }
        return filteredPlayers;
    }

    private Set<UUID> getSnapshotSpectatorPlayers(RuntimeSnapshot snapshot, List<class_3222> players) {
        Set<UUID> spectatorPlayers = new HashSet<>();
        for (class_3222 player : players) {
            PlayerSnapshot playerSnapshot = snapshot.getPlayerSnapshot(player);
            if (playerSnapshot != null && isSpectatorPlayerNbt(playerSnapshot.nbt)) {
                spectatorPlayers.add(player.method_5667());
            }
        }
        return spectatorPlayers;
    }

    private boolean isSpectatorPlayerNbt(class_2487 playerNbt) {
        // playerGameType is checked before GameType. A value of 3 counts as spectator, and a tag
        // with neither key does not.
        if (playerNbt.method_10573("playerGameType", 99)) {
            return playerNbt.method_10550("playerGameType") == 3;
        }
        if (playerNbt.method_10573("GameType", 99)) {
            return playerNbt.method_10550("GameType") == 3;
        }
        return false;
    }

    private SatellaDecision updateSatellaRollbackState(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return SatellaDecision.none();
        }

        UUID playerUuid = player.method_5667();
        SatellaRollbackState state = this.satellaRollbackStates.computeIfAbsent(
                playerUuid,
                ignored -> new SatellaRollbackState()
        );
        // Threshold is 10 when every online player is rolled back together, otherwise 5.
        int threshold = getSatellaThreshold(server);
        long now = this.serverTicks;

        // Set on the previous call once the fast-rollback threshold was reached. This rollback
        // sends the player to their spawn and starts watching that spawn chunk. Example with
        // threshold 5: rollbacks 5 through 8 each come within 100 ticks of the one before.
        // Rollback 8 is the fifth in the run and arms this flag, and rollback 9 forces the spawn.
        if (state.forceSpawnOnNextRollback) {
            ForcedSpawnTarget target = resolvePlayerSpawnTarget(player);
            state.forceSpawnOnNextRollback = false;
            state.inSpawnChunkPhase = true;
            state.spawnChunkDimension = target.dimension;
            state.spawnChunkX = target.chunkX;
            state.spawnChunkZ = target.chunkZ;
            state.fastRollbackCount = 0;
            state.lastRollbackTick = now;
            return SatellaDecision.forceSpawn(target);
        }

        // Spawn-chunk phase: while the player keeps dying inside the recorded spawn chunk, fast
        // rollbacks are counted again. Reaching the threshold clears the state of every player,
        // not just this one, and requests the final rollback. Dying anywhere else ends the phase,
        // and this rollback counts as the first of a new run.
        if (state.inSpawnChunkPhase) {
            if (isPlayerInSatellaSpawnChunk(player, state)) {
                int count = advanceSatellaFastRollbackCount(state, now);
                if (count >= threshold) {
                    this.satellaRollbackStates.clear();
                    return SatellaDecision.finalRollback();
                }
                return SatellaDecision.none();
            }

            state.inSpawnChunkPhase = false;
            state.spawnChunkDimension = null;
            state.spawnChunkX = 0;
            state.spawnChunkZ = 0;
            state.fastRollbackCount = 1;
            state.lastRollbackTick = now;
            return SatellaDecision.none();
        }

        int count = advanceSatellaFastRollbackCount(state, now);
        if (count >= threshold) {
            state.forceSpawnOnNextRollback = true;
            state.fastRollbackCount = 0;
            state.lastRollbackTick = now;
        }
        return SatellaDecision.none();
    }

    private int advanceSatellaFastRollbackCount(SatellaRollbackState state, long now) {
        // A lastRollbackTick of 0 means no earlier rollback. Example: last rollback at tick 1000.
        // A rollback at 1099 extends the run, while one at 1100 restarts it at 1, since the window
        // is strictly under 100 ticks.
        if (state.lastRollbackTick > 0L && now - state.lastRollbackTick < SATELLA_FAST_ROLLBACK_WINDOW_TICKS) {
            state.fastRollbackCount++;
        } else {
            state.fastRollbackCount = 1;
        }
        state.lastRollbackTick = now;
        return state.fastRollbackCount;
    }

    private int getSatellaThreshold(MinecraftServer server) {
        return shouldRollbackAllOnlinePlayers(server)
                ? SATELLA_FINAL_ROLLBACK_ALL_ONLINE_PLAYERS_THRESHOLD
                : SATELLA_FINAL_ROLLBACK_THRESHOLD;
    }

    private boolean isPlayerInSatellaSpawnChunk(class_3222 player, SatellaRollbackState state) {
        // The dimension must match as well as the chunk coordinates.
        if (state.spawnChunkDimension == null || !player.method_51469().method_27983().equals(state.spawnChunkDimension)) {
            return false;
        }

        class_1923 chunkPos = new class_1923(player.method_24515());
        return chunkPos.field_9181 == state.spawnChunkX && chunkPos.field_9180 == state.spawnChunkZ;
    }

    /**
     * Falls back to the world spawn when the player has no spawn point, its world is not loaded,
     * or no respawn position is found there. The chunk recorded comes from the spawn block, not
     * from the resolved position.
     */
    private ForcedSpawnTarget resolvePlayerSpawnTarget(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return worldSpawnTarget(player.method_51469());
        }

        class_5321<class_1937> spawnDimension = player.method_26281();
        class_2338 spawnPos = player.method_26280();
        if (spawnDimension != null && spawnPos != null) {
            class_3218 spawnWorld = server.method_3847(spawnDimension);
            if (spawnWorld != null) {
                float spawnAngle = player.method_30631();
                Optional<class_243> respawnPosition = class_3222.method_26091(
                        spawnWorld,
                        spawnPos,
                        spawnAngle,
                        player.method_26282(),
                        false
                );
                if (respawnPosition.isPresent()) {
                    return new ForcedSpawnTarget(
                            spawnDimension,
                            respawnPosition.get(),
                            spawnAngle,
                            0.0F,
                            new class_1923(spawnPos)
                    );
                }
            }
        }

        return worldSpawnTarget(server.method_30002());
    }

    private ForcedSpawnTarget worldSpawnTarget(class_3218 world) {
        class_2338 spawnPos = world.method_43126();
        // If the heightmap result is at or below the world bottom, the raw spawn position is used
        // instead.
        class_2338 targetPos = world.method_8598(class_2902.class_2903.field_13197, spawnPos);
        if (targetPos.method_10264() <= world.method_31607()) {
            targetPos = spawnPos;
        }

        return new ForcedSpawnTarget(
                world.method_27983(),
                class_243.method_24955(targetPos),
                0.0F,
                0.0F,
                new class_1923(spawnPos)
        );
    }

    /**
     * Restores the base snapshot for every online player, whatever the triggering rollback listed.
     * It applies no fragrance amplifiers and no death effects. Afterwards the result is saved
     * straight into the latest slot.
     */
    private boolean restoreSatellaFinalSnapshot(MinecraftServer server, PendingRollback pendingRollback) {
        WorldContext context = pendingRollback.context;
        context.validateSnapshotState();

        RuntimeSnapshot baseSnapshot = context.baseRuntimeSnapshot;
        if (baseSnapshot == null) {
            baseSnapshot = context.loadRuntimeSnapshot(SnapshotSlot.BASE);
        }
        if (baseSnapshot == null) {
            LOGGER.warn("Satella final rollback requested but snapshot_0 runtime data is unavailable");
            return false;
        }

        List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
        if (players.isEmpty()) {
            return false;
        }

        restoreRuntimeSnapshot(
                server,
                players,
                context,
                baseSnapshot,
                Map.of(),
                Set.of(),
                RollbackOptions.satellaFinal()
        );
        if (ReturnByDeathServerConfig.shouldRestorePlayerDataOnDeathRollback()) {
            restorePlayerDataDirectoriesFromBase(context);
        }
        ReturnByDeathMod.onSatellaFinalRollbackCompleted(server);
        ReturnByDeathMod.playSatellaFinalRollbackSound(server);
        saveLatestSnapshotImmediately(server, context, pendingRollback.triggerPlayerUuid);
        return true;
    }

    private void restorePlayerDataDirectoriesFromBase(WorldContext context) {
        restoreWorldSubdirectoryFromBase(context, "playerdata");
        restoreWorldSubdirectoryFromBase(context, "advancements");
        restoreWorldSubdirectoryFromBase(context, "stats");
    }

    private void restoreWorldSubdirectoryFromBase(WorldContext context, String relativePath) {
        Path source = context.basePath.resolve(relativePath);
        Path target = context.worldRoot.resolve(relativePath);
        try {
            // The target is deleted before copying, so files missing from the base do not survive.
            // If the base has no such directory, the target simply stays deleted.
            if (Files.exists(target)) {
                deleteDirectoryRecursively(target);
            }
            if (Files.exists(source)) {
                copyDirectory(source, target, Set.of());
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to restore {} from snapshot_0", relativePath, exception);
        }
    }

    /**
     * Pending saves are dropped first, so a save scheduled before the final rollback cannot write
     * over the new latest snapshot. The completion tick is set here and again when the capture
     * finishes.
     */
    private void saveLatestSnapshotImmediately(MinecraftServer server, WorldContext context, UUID preferredPlayerUuid) {
        this.pendingWorldSnapshotSave = null;
        this.pendingPlayerSnapshotSaves.clear();
        this.lastPostRollbackAutoSaveCompletedTick = this.serverTicks;
        context.latestRuntimeSnapshot = null;

        class_3222 anchorPlayer = getSnapshotAnchorPlayer(server, preferredPlayerUuid);
        if (anchorPlayer == null) {
            return;
        }

        captureSnapshot(anchorPlayer, SnapshotSlot.LATEST, true)
                .whenComplete((unused, throwable) -> server.execute(() -> {
                    if (throwable != null) {
                        LOGGER.error(
                                "Satella final rollback immediate latest snapshot failed for {}",
                                anchorPlayer.method_5477().getString(),
                                throwable
                        );
                        return;
                    }

                    this.lastPostRollbackAutoSaveCompletedTick = this.serverTicks;
                }));
    }

    public int saveLatestSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, true);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;
        class_3222 anchorPlayer = commandContext.anchorPlayer;

        WorldContext context = getOrCreateContext(server);
        // Refuses while a capture is already running instead of queueing a second one.
        if (context.snapshotInProgress.get()) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_BUSY);
            return 0;
        }

        sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_STARTED);
        captureSnapshot(anchorPlayer, SnapshotSlot.LATEST, true)
                .whenComplete((unused, throwable) -> server.execute(() -> {
                    if (throwable != null) {
                        LOGGER.error("Manual latest snapshot failed for {}", commandContext.executorName, throwable);
                        sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_FAILED);
                        return;
                    }

                    sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_DONE);
                }));

        // Returns 1 once the capture has started. Success or failure is reported later from the
        // server thread.
        return 1;
    }

    public int loadSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, false);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();

        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_MISSING);
            return 0;
        }

        List<class_3222> rollbackPlayers = getManualRollbackPlayers(server, player);
        // Fails when any of these players is already being rolled back. They are always released
        // in the finally block.
        if (!addActiveRollbackPlayers(rollbackPlayers)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_ROLLBACK_BUSY);
            return 0;
        }

        try {
            restoreRuntimeSnapshot(
                    server,
                    rollbackPlayers,
                    context,
                    snapshot,
                    getWitchFragranceAmplifiers(rollbackPlayers),
                    Set.of()
            );
            sendSnapshotCommandFeedback(
                    source,
                    player,
                    snapshot.slot == SnapshotSlot.LATEST
                            ? ServerMessages.Key.SNAPSHOT_ROLLBACK_LATEST_DONE
                            : ServerMessages.Key.SNAPSHOT_ROLLBACK_BASE_DONE
            );
            return 1;
        } catch (Exception exception) {
            LOGGER.error("Manual runtime rollback failed for {}", commandContext.executorName, exception);
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_ROLLBACK_FAILED);
            return 0;
        } finally {
            removeActiveRollbackPlayers(rollbackPlayers);
        }
    }

    private SnapshotCommandContext getSnapshotCommandContext(class_2168 source, boolean requireAnchorPlayer) {
        MinecraftServer server = source.method_9211();
        class_3222 player = getCommandPlayer(source);
        if (server != null && isRollbackSupportedServer(server)) {
            // On a dedicated server only the console may run snapshot commands. Otherwise only the
            // local host player may.
            if (server.method_3816()) {
                if (player != null) {
                    ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                    return null;
                }
            } else if (player == null || !isLocalHostPlayer(server, player)) {
                sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
                return null;
            }

            // When run from the console, an arbitrary online player anchors the capture.
            class_3222 anchorPlayer = player != null ? player : getAnyOnlinePlayer(server);
            if (requireAnchorPlayer && anchorPlayer == null) {
                sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
                return null;
            }

            String executorName = player == null ? "server console" : player.method_5477().getString();
            return new SnapshotCommandContext(server, player, anchorPlayer, executorName);
        }

        sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
        return null;
    }

    private class_3222 getCommandPlayer(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player ? player : null;
    }

    private boolean isLocalHostPlayer(MinecraftServer server, class_3222 player) {
        return server.method_19466(player.method_7334());
    }

    private class_3222 getAnyOnlinePlayer(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * The console rolls back everyone online. A player rolls back only themselves unless all
     * online players are configured to roll back together.
     */
    private List<class_3222> getManualRollbackPlayers(MinecraftServer server, class_3222 player) {
        if (shouldRollbackAllOnlinePlayers(server)) {
            return new ArrayList<>(server.method_3760().method_14571());
        }

        if (player != null) {
            return List.of(player);
        }

        return new ArrayList<>(server.method_3760().method_14571());
    }

    private static class SnapshotCommandContext {
        final MinecraftServer server;
        final class_3222 player;
        final class_3222 anchorPlayer;
        final String executorName;

        private SnapshotCommandContext(
                MinecraftServer server,
                class_3222 player,
                class_3222 anchorPlayer,
                String executorName
        ) {
            this.server = server;
            this.player = player;
            this.anchorPlayer = anchorPlayer;
            this.executorName = executorName;
        }
    }

    /**
     * forcedSpawnTarget is set only by forceSpawn, and finalRollback is true only from
     * finalRollback.
     */
    private static class SatellaDecision {
        final ForcedSpawnTarget forcedSpawnTarget;
        final boolean finalRollback;

        private SatellaDecision(ForcedSpawnTarget forcedSpawnTarget, boolean finalRollback) {
            this.forcedSpawnTarget = forcedSpawnTarget;
            this.finalRollback = finalRollback;
        }

        static SatellaDecision none() {
            return new SatellaDecision(null, false);
        }

        static SatellaDecision forceSpawn(ForcedSpawnTarget target) {
            return new SatellaDecision(target, false);
        }

        static SatellaDecision finalRollback() {
            return new SatellaDecision(null, true);
        }
    }

    /**
     * Helper method to add players to rollback tracking.
     * Returns false if any player is already performing a rollback.
     */
    private boolean addActiveRollbackPlayers(List<class_3222> players) {
        List<UUID> added = new ArrayList<>();
        for (class_3222 player : players) {
            UUID uuid = player.method_5667();
            if (!activeRollbackPlayers.add(uuid)) {
                activeRollbackPlayers.removeAll(added);
                return false;
            }
            added.add(uuid);
        }
        return true;
    }

    /**
     * Helper method to remove players from rollback tracking.
     */
    private void removeActiveRollbackPlayers(List<class_3222> players) {
        for (class_3222 player : players) {
            activeRollbackPlayers.remove(player.method_5667());
        }
    }

    private Map<UUID, Integer> getWitchFragranceAmplifiers(List<class_3222> players) {
        Map<UUID, Integer> amplifiers = new HashMap<>();
        for (class_3222 player : players) {
            amplifiers.put(player.method_5667(), getWitchFragranceAmplifier(player));
        }
        return amplifiers;
    }

    /**
     * Goes to the player's chat when a player is given, otherwise to the command source without
     * broadcasting.
     */
    private void sendSnapshotCommandFeedback(class_2168 source, class_3222 player, ServerMessages.Key key) {
        if (player != null) {
            ServerMessages.sendChat(player, key);
        } else {
            source.method_9226(() -> ServerMessages.text(key), false);
        }
    }

    public int clearMajoCommand(class_3222 player) {
        boolean cleared = ReturnByDeathMod.clearWitchFragrance(player);
        ServerMessages.sendChat(player, cleared
                ? ServerMessages.Key.WITCH_FRAGRANCE_CLEARED
                : ServerMessages.Key.WITCH_FRAGRANCE_MISSING);
        // Command result: 1 if fragrance was cleared, 0 if there was none.
        return cleared ? 1 : 0;
    }


    /**
     * Get runtime snapshots that should record changes (excludes snapshots being restored).
     */
    private List<RuntimeSnapshot> getRecordableRuntimeSnapshots(WorldContext context) {
        // Nothing is recorded while any snapshot is being restored; otherwise the restore's own
        // writes would enter the change log.
        if (context.isAnyRuntimeSnapshotRestoring()) {
            return List.of();
        }

        RuntimeSnapshot active = context.getActiveRuntimeSnapshot();
        // Snapshots that exist on disk but are not loaded yet are loaded on first use.
        if (active == null && context.state.hasAnySnapshot()) {
            context.loadRuntimeSnapshots();
            active = context.getActiveRuntimeSnapshot();
        }
        if (active != null && active.restoring) {
            return List.of();
        }

        RuntimeSnapshot base = context.baseRuntimeSnapshot;
        if (context.state.hasBaseSnapshot && base == null) {
            base = context.loadRuntimeSnapshot(SnapshotSlot.BASE);
        }
        if (base != null && base.restoring) {
            return List.of();
        }

        List<RuntimeSnapshot> snapshots = new ArrayList<>(2);
        if (active != null) {
            snapshots.add(active);
        }
        // This is an identity check, so a snapshot that is both active and base is recorded once.
        if (base != null && base != active) {
            snapshots.add(base);
        }
        return snapshots;
    }

    public void onBeforeBlockChange(class_3218 world, class_2338 pos) {
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        for (RuntimeSnapshot snapshot : getRecordableRuntimeSnapshots(context)) {
            snapshot.recordBlockBeforeChange(world, pos);
        }
    }

    public void onBeforeExplosionBlocks(class_3218 world, Iterable<class_2338> positions) {
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        List<RuntimeSnapshot> snapshots = getRecordableRuntimeSnapshots(context);
        if (snapshots.isEmpty()) {
            return;
        }
        // The positions are walked once into a list, and every snapshot receives that same list.
        List<class_2338> copiedPositions = new ArrayList<>();
        for (class_2338 pos : positions) {
            copiedPositions.add(pos.method_10062());
        }
        for (RuntimeSnapshot snapshot : snapshots) {
            snapshot.recordBlocksBeforeChange(world, copiedPositions);
        }
    }

    public void onBeforeBlockEntityNbtChange(class_2586 blockEntity) {
        if (!(blockEntity.method_10997() instanceof class_3218 world)) {
            return;
        }

        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        for (RuntimeSnapshot snapshot : getRecordableRuntimeSnapshots(context)) {
            snapshot.recordBlockEntityBeforeNbtChange(world, blockEntity);
        }
    }

    public void onBeforeInventoryNbtChange(class_1263 inventory) {
        if (!(inventory instanceof class_2586 blockEntity)) {
            return;
        }
        onBeforeBlockEntityNbtChange(blockEntity);
    }

    public void onBeforeEntityNbtChange(class_1297 entity) {
        // Players are skipped here; restorePlayer handles them separately.
        if (entity instanceof class_3222 || !(entity.method_37908() instanceof class_3218 world)) {
            return;
        }

        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        if (!entity.method_31746()) {
            return;
        }
        for (RuntimeSnapshot snapshot : getRecordableRuntimeSnapshots(context)) {
            snapshot.recordEntityBeforeNbtChange(world, entity);
        }
    }

    public void onEntitySpawned(class_3218 world, class_1297 entity) {
        if (entity instanceof class_3222) {
            return;
        }
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        if (!entity.method_31746()) {
            return;
        }
        for (RuntimeSnapshot snapshot : getRecordableRuntimeSnapshots(context)) {
            snapshot.recordEntitySpawned(world, entity);
        }
    }

    public void onPersistentStateFactoryUsed(
            class_26 manager,
            String id,
            Function<class_2487, ? extends class_18> factory
    ) {
        if (manager == null || id == null || id.isEmpty() || factory == null) {
            return;
        }
        synchronized (this.persistentStateFactories) {
            this.persistentStateFactories
                    .computeIfAbsent(manager, ignored -> new HashMap<>())
                    .putIfAbsent(id, factory);
        }
    }

    public void onPersistentStateSet(class_26 manager, String id, class_18 state) {
        if (manager == null || id == null || id.isEmpty() || state == null) {
            return;
        }

        // States whose manager has no matching world are not cached and so are never captured.
        class_3218 world = findWorldForPersistentStateManager(manager);
        if (world == null) {
            return;
        }

        cachePersistentStateReference(state, world.method_27983(), id);
    }

    public void onBeforePersistentStateDirty(class_18 state) {
        if (state == null) {
            return;
        }

        PersistentStateLocation location = findPersistentStateLocation(state);
        if (location == null) {
            return;
        }

        if (!shouldCapturePersistentState(location.id, state)) {
            return;
        }

        MinecraftServer server = location.world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = getOrCreateContext(server);
        for (RuntimeSnapshot snapshot : getRecordableRuntimeSnapshots(context)) {
            snapshot.recordPersistentStateBeforeChange(location.world, location.manager, location.id, state);
        }
    }

    /**
     * BASE is written only once: if it already exists it is just loaded into memory. LATEST is
     * overwritten only when force is set. A second capture while one is still copying returns an
     * already completed future and captures nothing, so callers cannot tell a skipped capture from
     * a finished one.
     */
    public CompletableFuture<Void> captureSnapshot(class_3222 player, SnapshotSlot slot, boolean force) {
        MinecraftServer server = player.method_5682();
        if (server == null || !isRollbackSupportedServer(server)) return CompletableFuture.completedFuture(null);
        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();

        SnapshotState state = context.state;
        if (slot == SnapshotSlot.BASE && state.hasBaseSnapshot) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }
        if (slot == SnapshotSlot.LATEST && state.hasLatestSnapshot && !force) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }
        // The flag is cleared in the finally block of the async task. Every path that returns
        // before this line leaves it untouched.
        if (!context.snapshotInProgress.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        RuntimeSnapshot parent = context.getActiveRuntimeSnapshot();
        RuntimeSnapshot runtimeSnapshot = RuntimeSnapshot.capture(player, slot, parent);
        SnapshotPoint point = runtimeSnapshot.point;
        long timestamp = runtimeSnapshot.capturedAt;
        point.capturedAt = timestamp;
        // The in-memory snapshot is built and serialized on the calling thread. Only the file copy
        // runs on ioExecutor.
        class_2487 runtimeTag = runtimeSnapshot.toNbt();
        context.setRuntimeSnapshot(slot, runtimeSnapshot);
        server.method_39218(false, true, true);
        Path source = normalizePath(server.method_27050(class_5218.field_24188));
        Path target = slot == SnapshotSlot.BASE ? context.basePath : context.latestPath;
        Set<Path> exclusions = new HashSet<>();
        // The mod's own folder is excluded so snapshots are never copied into themselves.
        exclusions.add(context.modPath);
        exclusions.add(source.resolve("session.lock"));

        return CompletableFuture.runAsync(() -> {
            try {
                // The old target is copied to the .tmp name and synced into, then moved over the
                // target. A .tmp left by an earlier failed run is deleted first. If the copy
                // fails, the target keeps the previous contents and the slot's state is not
                // updated.
                Path temp = context.modPath.resolve(target.getFileName().toString() + ".tmp");
                if (Files.exists(temp)) {
                    deleteDirectoryRecursively(temp);
                }
                if (Files.exists(target)) {
                    copyDirectory(target, temp, Set.of());
                }
                syncDirectory(source, temp, exclusions);
                if (Files.exists(target)) {
                    deleteDirectoryRecursively(target);
                }
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                // Runtime data and state are written only after the directory is in place, so the
                // state never points at a half-copied slot.
                context.writeRuntimeSnapshot(slot, runtimeTag);
                updateStateForSlot(context, slot, point, timestamp);
            } catch (Exception e) {
                throw new RuntimeException("snapshot failed", e);
            } finally {
                context.snapshotInProgress.set(false);
            }
        }, ioExecutor);
    }

    private List<class_3222> restoreRuntimeSnapshot(
            MinecraftServer server,
            class_3222 player,
            WorldContext context,
            RuntimeSnapshot snapshot,
            int witchFragranceAmplifier,
            boolean addWitchFragranceStack
    ) {
        return restoreRuntimeSnapshot(
                server,
                List.of(player),
                context,
                snapshot,
                Map.of(player.method_5667(), witchFragranceAmplifier),
                addWitchFragranceStack ? Set.of(player.method_5667()) : Set.of(),
                RollbackOptions.normal()
        );
    }

    private List<class_3222> restoreRuntimeSnapshot(
            MinecraftServer server,
            List<class_3222> players,
            WorldContext context,
            RuntimeSnapshot snapshot,
            Map<UUID, Integer> witchFragranceAmplifiers,
            Set<UUID> deathRollbackFragrancePlayerUuids
    ) {
        return restoreRuntimeSnapshot(
                server,
                players,
                context,
                snapshot,
                witchFragranceAmplifiers,
                deathRollbackFragrancePlayerUuids,
                RollbackOptions.normal()
        );
    }

    private List<class_3222> restoreRuntimeSnapshot(
            MinecraftServer server,
            List<class_3222> players,
            WorldContext context,
            RuntimeSnapshot snapshot,
            Map<UUID, Integer> witchFragranceAmplifiers,
            Set<UUID> deathRollbackFragrancePlayerUuids,
            RollbackOptions options
    ) {
        List<class_3222> restoredPlayers = new ArrayList<>();
        // Block and entity restores each also require restoreWorldData.
        boolean restoreBlocks = options.restoreWorldData && options.restoreBlockData;
        boolean restoreEntities = options.restoreWorldData && options.restoreEntityData;
        boolean restoreWorldData = restoreBlocks || restoreEntities;

        if (restoreWorldData) {
            ReturnByDeathMod.getAlAreaRollbackManager().clear();
        }

        // While this flag is set, getRecordableRuntimeSnapshots returns nothing, so the writes
        // made by the restore are not logged as new changes. The finally block clears it even if a
        // step throws.
        snapshot.restoring = true;
        try {
            for (class_3222 player : players) {
                ReturnByDeathMod.playRollbackFlash(player);
                preparePlayerForRollback(player);
            }

            // Order matters here. Create static source blocks are collected before live
            // contraptions are discarded, and both block passes use that map. Entities come after
            // blocks, and players after entities. Contraption duplicate cleanup runs only after
            // players are restored.
            Map<class_5321<class_1937>, Map<class_2338, class_2680>> createStaticBlocks = Map.of();
            if (restoreBlocks) {
                neutralizeValkyrienShipControls(server, snapshot);
                restoreWorldStates(server, snapshot);
                restoreServerState(server, snapshot);
                createStaticBlocks = getCreateContraptionStaticSourceBlocks(server, snapshot);
                discardLiveCreateContraptionsBeforeBlockRestore(server, snapshot);
                restoreBlocks(server, snapshot, createStaticBlocks);
                restoreBlockEntities(server, snapshot, createStaticBlocks);
                restorePersistentStates(server, snapshot);
                restoreValkyrienShips(server, snapshot);
            }

            if (restoreEntities) {
                restoreEntities(server, snapshot);
            }

            for (class_3222 player : players) {
                if (restorePlayer(server, player, context, snapshot, options)) {
                    restoredPlayers.add(player);
                }
            }

            // Offline player files are restored only when both flags are set.
            if (options.restoreOfflinePlayerFiles && options.restorePlayerData) {
                restoreOfflinePlayerFiles(server, context, snapshot);
            }

            if (restoreBlocks) {
                removeRestoredCreateContraptionDuplicateBlocks(server, snapshot);
                scheduleCreateContraptionDuplicateCleanups(server, snapshot);
            }

            // Only players for whom restorePlayer returned true get world sync, effects and status
            // syncs.
            for (class_3222 player : restoredPlayers) {
                if (restoreBlocks) {
                    syncPlayerWorldState(player, snapshot);
                }
                if (options.applyDeathRollbackEffects) {
                    boolean deathRollbackFragrance = deathRollbackFragrancePlayerUuids.contains(player.method_5667());
                    // A player missing from the map gets -1.
                    restoreWitchFragrance(player, witchFragranceAmplifiers.getOrDefault(player.method_5667(), -1), deathRollbackFragrance);
                    if (deathRollbackFragrance) {
                        applyDeathRollbackNausea(player);
                    }
                }
                if (!options.preservePlayerRuntimeState) {
                    ReturnByDeathMod.syncStress(player);
                    ReturnByDeathMod.syncSanity(player);
                }
                ReturnByDeathMod.syncAlAreaStatus(player);
            }

            if (restoreWorldData) {
                // The change log is cleared only when world data was restored. The snapshot is
                // then saved off the server thread.
                snapshot.clearChangeLog();
                context.persistRuntimeSnapshotAsync(snapshot.slot, snapshot, ioExecutor);
            }

            for (class_3222 restored : restoredPlayers) {
                if (options.playReloadSound) {
                    ReturnByDeathMod.playReloadSound(restored);
                }
            }

            return restoredPlayers;
        } finally {
            snapshot.restoring = false;
        }
    }

    private void preparePlayerForRollback(class_3222 player) {
        closeOpenHandledScreen(player);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0f;
    }

    private void detachPlayerFromVehicle(class_3222 player) {
        if (player.method_5765()) {
            player.method_5848();
        }
    }

    private void closeOpenHandledScreen(class_3222 player) {
        // The handled screen is closed only when the current one differs from the player's own.
        if (player.field_7512 != player.field_7498) {
            player.method_7346();
        }
    }

    private void restoreWorldStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            // Dimensions that are not loaded, or that lack world state, are skipped.
            if (world == null || dimensionSnapshot.worldState == null) {
                continue;
            }

            dimensionSnapshot.worldState.restore(server, world);
        }
    }

    private void restoreServerState(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (snapshot.serverState == null) {
            return;
        }

        snapshot.serverState.restore(server);
    }

    private void syncPlayerWorldState(class_3222 player, RuntimeSnapshot snapshot) {
        class_5321<class_1937> playerDimension = player.method_51469().method_27983();
        DimensionSnapshot dimensionSnapshot = snapshot.dimensions.get(playerDimension);
        if (dimensionSnapshot == null || dimensionSnapshot.worldState == null) {
            return;
        }

        dimensionSnapshot.worldState.syncToPlayer(player);
    }

    private void applyDeathRollbackNausea(class_3222 player) {
        if (!ReturnByDeathServerConfig.shouldApplyDeathRollbackNausea()) {
            return;
        }

        // With no fragrance, -1 gives 1 layer, and amplifier 0 is passed to the effect. Up to 5
        // layers the duration is 20 ticks. Beyond that it grows by 20 ticks per extra layer, up to
        // 600. Example: amplifier 7 gives 8 layers, effect amplifier 4, and (3+1)*20 = 80 ticks.
        // The cap is reached at 34 layers.
        int fragranceLayers = Math.max(1, getWitchFragranceAmplifier(player) + 1);
        int nauseaLevel = Math.min(fragranceLayers, DEATH_ROLLBACK_NAUSEA_MAX_LEVEL);
        int durationTicks;
        if (fragranceLayers <= DEATH_ROLLBACK_NAUSEA_MAX_LEVEL) {
            durationTicks = DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS;
        } else {
            int extraLayers = fragranceLayers - DEATH_ROLLBACK_NAUSEA_MAX_LEVEL;
            durationTicks = Math.min(DEATH_ROLLBACK_NAUSEA_MAX_DURATION_TICKS, (extraLayers + 1) * DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS);
        }
        player.method_6092(new class_1293(class_1294.field_5916, durationTicks, nauseaLevel - 1, false, false, true));
    }

    /**
     * Two death rollbacks at most 200 ticks apart add a stack. Example: ticks 100 and 250 are 150
     * apart, giving 1 stack that expires at 450. An expired penalty restarts from 0 stacks.
     */
    private void applyChainedDeathRollbackHealthPenalty(MinecraftServer server, class_3222 player) {
        UUID playerUuid = player.method_5667();
        long now = serverTicks;
        // With the penalty disabled, stacks are dropped and the max-health penalty is set to 0.
        // The tick is still recorded, so a chain can start the moment it is re-enabled.
        if (!ReturnByDeathServerConfig.shouldApplyFrequentDeathRollbackMaxHealthPenalty()) {
            chainedDeathRollbackHealthPenalties.remove(playerUuid);
            updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            lastDeathRollbackTicks.put(playerUuid, now);
            return;
        }
        Long lastDeathRollbackTick = lastDeathRollbackTicks.get(playerUuid);

        if (lastDeathRollbackTick != null && now - lastDeathRollbackTick <= CHAINED_DEATH_ROLLBACK_WINDOW_TICKS) {
            ChainedDeathRollbackPenalty penalty = chainedDeathRollbackHealthPenalties.get(playerUuid);
            if (penalty == null || penalty.expiresAtTick <= now) {
                penalty = new ChainedDeathRollbackPenalty(0, now);
                chainedDeathRollbackHealthPenalties.put(playerUuid, penalty);
            }

            penalty.stacks++;
            penalty.expiresAtTick = now + CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY_TICKS;
            updateChainedDeathRollbackMaxHealthPenalty(player, penalty.stacks);

            float currentHealth = player.method_6032();
            // Health drops by 1 but never below 1. At 1.0 or less, nothing changes and no update
            // is sent.
            float damagedHealth = Math.max(1.0f, currentHealth - 1.0f);
            if (damagedHealth < currentHealth) {
                player.method_6033(damagedHealth);
                player.method_14217();
                server.method_3760().method_14594(player);
            }
        }

        lastDeathRollbackTicks.put(playerUuid, now);
    }

    private static class PersistentStateLocation {
        final class_3218 world;
        final class_26 manager;
        final String id;

        private PersistentStateLocation(class_3218 world, class_26 manager, String id) {
            this.world = world;
            this.manager = manager;
            this.id = id;
        }
    }

    /**
     * Written to state.json by Gson. A cleared slot has its flag false, timestamp 0 and point
     * null.
     */
    private static class SnapshotState {
        boolean hasBaseSnapshot;
        long baseTimestamp;
        SnapshotPoint basePoint;
        boolean hasLatestSnapshot;
        long latestTimestamp;
        SnapshotPoint latestPoint;

        boolean hasAnySnapshot() {
            return hasBaseSnapshot || hasLatestSnapshot;
        }

        /**
         * Falls back to the base point when the latest flag is set but its point is null, while
         * getActiveSlot still reports LATEST in that case.
         */
        SnapshotPoint getActivePoint() {
            if (hasLatestSnapshot && latestPoint != null) {
                return latestPoint;
            }
            if (hasBaseSnapshot) {
                return basePoint;
            }
            return null;
        }

        SnapshotSlot getActiveSlot() {
            if (hasLatestSnapshot) {
                return SnapshotSlot.LATEST;
            }
            if (hasBaseSnapshot) {
                return SnapshotSlot.BASE;
            }
            return null;
        }
    }

    private static class SnapshotPoint {
        /**
         * Defaults to the overworld; capturedAt stays 0 until updateStateForSlot stamps it.
         * Kept when the point is built directly instead of through of().
         * Gson keeps this default when the key is absent from the JSON.
         */
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * capturedAt is left at 0 here; captureSnapshot fills it in from the runtime snapshot.
         * The dimension is replaced with the player's current world id.
         */
        static SnapshotPoint of(class_3222 player) {
            SnapshotPoint point = new SnapshotPoint();
            class_243 pos = player.method_19538();
            point.dimension = player.method_37908().method_27983().method_29177().toString();
            point.x = pos.field_1352;
            point.y = pos.field_1351;
            point.z = pos.field_1350;
            point.yaw = player.method_36454();
            point.pitch = player.method_36455();
            return point;
        }

        /**
         * Copies every field, capturedAt included.
         */
        SnapshotPoint copy() {
            SnapshotPoint copy = new SnapshotPoint();
            copy.dimension = dimension;
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.yaw = yaw;
            copy.pitch = pitch;
            copy.capturedAt = capturedAt;
            return copy;
        }

    }

    private void updateChainedDeathRollbackMaxHealthPenalty(class_3222 player, int activePenaltyCount) {
        class_1324 maxHealthAttribute = player.method_5996(class_5134.field_23716);
        if (maxHealthAttribute == null) {
            return;
        }

        class_1322 existingModifier = maxHealthAttribute.method_6199(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        if (activePenaltyCount <= 0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        // Start from the attribute's current value. If the existing modifier uses the field_6328
        // operation (the one this method writes), subtract its negative amount to add it back.
        // This keeps the cap below measured against the value without our own penalty, so it does
        // not compound from one call to the next.
        double unpenalizedMaxHealth = maxHealthAttribute.method_6194();
        if (existingModifier != null && existingModifier.method_6182() == class_1322.class_1323.field_6328) {
            unpenalizedMaxHealth -= existingModifier.method_6186();
        }

        // The penalty is one point per active stack, but it stops one point short of the
        // unpenalized maximum so max health never drops below 1. With 3 stacks and 20 unpenalized,
        // the penalty is 3 and the modifier is -3. With 3 stacks and 2.5 unpenalized, the penalty
        // is capped at 1.5.
        double maxHealthPenalty = Math.min(activePenaltyCount * CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY, Math.max(0.0, unpenalizedMaxHealth - 1.0));

        if (maxHealthPenalty <= 0.0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        double expectedModifierValue = -maxHealthPenalty;
        // If the modifier already holds the expected amount with the same operation, leave it
        // alone. This path runs every tick for active penalties, so a match within 0.0001 avoids a
        // remove and re-add each time.
        if (existingModifier != null
                && existingModifier.method_6182() == class_1322.class_1323.field_6328
                && Math.abs(existingModifier.method_6186() - expectedModifierValue) < 0.0001) {
            return;
        }

        // Remove the old modifier by UUID first, so at most one entry with this id is ever
        // attached.
        maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        maxHealthAttribute.method_26835(new class_1322(
                CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID,
                "Chained death rollback max health penalty",
                expectedModifierValue,
                class_1322.class_1323.field_6328
        ));
    }

    private void tickChainedDeathRollbackHealthPenalties() {
        long now = serverTicks;
        // When the penalty is switched off, every entry is discarded. The modifier is cleared only
        // for players who are currently online.
        if (!ReturnByDeathServerConfig.shouldApplyFrequentDeathRollbackMaxHealthPenalty()) {
            chainedDeathRollbackHealthPenalties.keySet().removeIf(playerUuid -> {
                class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(playerUuid);
                if (player != null) {
                    updateChainedDeathRollbackMaxHealthPenalty(player, 0);
                }
                return true;
            });
            // Rollback timestamps older than 200 ticks are pruned here and on the enabled path
            // below. This keeps the map from growing with every player who ever rolled back.
            lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > CHAINED_DEATH_ROLLBACK_WINDOW_TICKS);
            return;
        }

        // Active entries have their modifier re-synced to the current stack count. Entries whose
        // expiry tick has been reached are dropped, and the modifier is cleared if the player is
        // online. Offline players keep whatever modifier they had until it is next updated.
        chainedDeathRollbackHealthPenalties.entrySet().removeIf(entry -> {
            if (entry.getValue().expiresAtTick > now) {
                class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    updateChainedDeathRollbackMaxHealthPenalty(player, entry.getValue().stacks);
                }
                return false;
            }

            class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
            if (player != null) {
                updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            }
            return true;
        });

        lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > CHAINED_DEATH_ROLLBACK_WINDOW_TICKS);
    }

    private void reapplyChainedDeathRollbackHealthPenalty(class_3222 player) {
        if (!ReturnByDeathServerConfig.shouldApplyFrequentDeathRollbackMaxHealthPenalty()) {
            updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            return;
        }

        ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(player.method_5667());
        // A missing or expired state returns without touching the modifier. Clearing it is left to
        // the tick pass.
        if (penaltyState == null || penaltyState.expiresAtTick <= serverTicks) {
            return;
        }

        updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
        // Lowering max health does not lower current health by itself, so clamp it to the new
        // maximum.
        if (player.method_6032() > player.method_6063()) {
            player.method_6033(player.method_6063());
        }

        player.method_14217();
        player.method_5682().method_3760().method_14594(player);
    }

    private void restorePersistentStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            // Worlds that no longer exist and dimensions with no changed states are skipped.
            if (world == null || dimensionSnapshot.changedPersistentStates.isEmpty()) {
                continue;
            }

            class_26 manager = world.method_17983();
            for (PersistentStateSnapshot persistentStateSnapshot : dimensionSnapshot.changedPersistentStates.values()) {
                if (!shouldRestorePersistentState(persistentStateSnapshot.id)) {
                    continue;
                }

                restorePersistentState(world, manager, persistentStateSnapshot);
            }
        }
    }

    private void restorePersistentState(class_3218 world, class_26 manager, PersistentStateSnapshot snapshot) {
        Map<String, class_18> loadedStates = getLoadedPersistentStates(manager);
        try {
            // A state that did not exist at snapshot time is evicted from the cache and its file
            // deleted, so a later access cannot bring back data created after the snapshot.
            if (!snapshot.existed) {
                loadedStates.remove(snapshot.id);
                deletePersistentStateFile(manager, snapshot.id);
                return;
            }

            // The file is written before the rebuild is attempted. That way, if the factory is
            // missing or throws, the lazy reload on next access still reads the snapshot data.
            writePersistentStateFile(manager, snapshot.id, snapshot.nbt);
            Function<class_2487, ? extends class_18> factory = getPersistentStateFactory(manager, snapshot.id);
            class_18 restoredState = null;
            if (factory != null) {
                try {
                    restoredState = factory.apply(snapshot.nbt.method_10553());
                } catch (Exception exception) {
                    LOGGER.warn(
                            "Failed to rebuild persistent state {} for {}; it will be reloaded lazily",
                            snapshot.id,
                            dimensionId(world.method_27983()),
                            exception
                    );
                }
            }
            if (restoredState != null) {
                restoredState.method_78(false);
                loadedStates.put(snapshot.id, restoredState);
                cachePersistentStateReference(restoredState, world.method_27983(), snapshot.id);
            } else {
                // With no rebuilt instance, the cached entry is evicted so the next access loads
                // the file written above.
                loadedStates.remove(snapshot.id);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to restore persistent state {} for {}", snapshot.id, dimensionId(world.method_27983()), exception);
        }
    }

    private void restoreValkyrienShips(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            restoreValkyrienShips(world, dimensionSnapshot);
        }
    }

    private void neutralizeValkyrienShipControls(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            neutralizeValkyrienShipControlBatch(world, dimensionSnapshot.valkyrienShips.values());
        }
    }

    /**
     * Snapshots from other dimensions are skipped, as are ships that are no longer loaded or now
     * report a different dimension. The first reflective failure abandons the rest of the batch.
     */
    private static void neutralizeValkyrienShipControlBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);
            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }

                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship == null || !shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    continue;
                }

                neutralizeValkyrienShipControl(ship);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logEurekaShipControlFailure(exception);
        }
    }

    private static void neutralizeValkyrienShipControl(Object ship) throws ReflectiveOperationException {
        Object seatedControl = getShipAttachment(ship, VS_SEATED_CONTROLLING_PLAYER_CLASS);
        if (seatedControl != null) {
            invokeSingleArgMethodIfPresent(seatedControl, "setForwardImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setLeftImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setUpImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setSprintOn", false);
            invokeSingleArgMethodIfPresent(seatedControl, "setCruise", false);
        }

        // The Eureka attachment is looked up only when that mod is loaded. Otherwise Class.forName
        // would throw and abort the rest of the batch.
        if (!FabricLoader.getInstance().isModLoaded(EUREKA_MOD_ID)) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, EUREKA_SHIP_CONTROL_CLASS);

        if (eurekaControl == null) {
            return;
        }

        invokeSingleArgMethodIfPresent(eurekaControl, "setCruising", false);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerLinear", 0.0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerAngular", 0.0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setOldSpeed", 0.0D);
        setFieldIfPresent(eurekaControl, "controlData", null);
        setFieldIfPresent(eurekaControl, "extraForceLinear", 0.0D);
        setFieldIfPresent(eurekaControl, "extraForceAngular", 0.0D);
        setFieldIfPresent(eurekaControl, "wasCruisePressed", false);
        setFieldIfPresent(eurekaControl, "isCruising", false);
    }

    /**
     * Class.forName runs first. An absent attachment class throws ClassNotFoundException to the
     * caller, while a ship type without getAttachment simply yields null.
     */
    private static Object getShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method getAttachmentMethod;
        try {
            getAttachmentMethod = ship.getClass().getMethod("getAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
        return getAttachmentMethod.invoke(ship, attachmentClass);
    }

    private static void removeShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method removeAttachmentMethod;
        try {
            removeAttachmentMethod = ship.getClass().getMethod("removeAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return;
        }
        removeAttachmentMethod.invoke(ship, attachmentClass);
    }

    /**
     * Uses the first public method, inherited ones included, that has this name and one parameter.
     * Which overload wins is not defined when several exist. A missing method is silently skipped.
     */
    private static void invokeSingleArgMethodIfPresent(Object target, String methodName, Object value) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                method.invoke(target, value);
                return;
            }
        }
    }

    /**
     * getDeclaredField sees only fields declared on the target's own class, not on its
     * superclasses. A missing field is silently skipped.
     */
    private static void setFieldIfPresent(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (NoSuchFieldException ignored) {
        }
    }

    private void tickEurekaMountedPlayerRepair(MinecraftServer server) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) || !FabricLoader.getInstance().isModLoaded(EUREKA_MOD_ID)) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            class_1297 vehicle = player.method_5854();
            // The vehicle is matched by class name, so this code has no compile-time dependency on
            // Valkyrien Skies.
            if (vehicle == null || !VS_SHIP_MOUNTING_ENTITY_CLASS.equals(vehicle.getClass().getName())) {
                continue;
            }

            try {
                repairMountedEurekaShipControl(player, vehicle);
            } catch (ReflectiveOperationException | LinkageError exception) {
                logEurekaMountedPlayerRepairFailure(exception);
                return;
            }
        }
    }

    private static void repairMountedEurekaShipControl(class_3222 player, class_1297 vehicle) throws ReflectiveOperationException {
        Object ship = getValkyrienLoadedShipManagingPos(player.method_51469(), vehicle.method_24515());
        if (ship == null) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, EUREKA_SHIP_CONTROL_CLASS);
        if (eurekaControl == null) {
            return;
        }

        // A vehicle without isController throws NoSuchMethodException, which the caller treats as
        // a repair failure.
        Method isControllerMethod = vehicle.getClass().getMethod("isController");
        if (!Boolean.TRUE.equals(isControllerMethod.invoke(vehicle))) {
            invokeSingleArgMethodIfPresent(vehicle, "setController", true);
        }

        invokeSingleArgMethodIfPresent(eurekaControl, "setSeatedPlayer", player);
    }

    private static void captureValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        try {
            String dimensionId = getValkyrienDimensionId(world);
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            // If the ship collection is not iterable, the method returns and the previously
            // captured ships stay in place.
            if (!(allShips instanceof Iterable<?> ships)) {
                return;
            }

            // The map is cleared only after the ship lookup succeeded. A later failure partway
            // through the loop can still leave it partly filled.
            dimensionSnapshot.valkyrienShips.clear();
            for (Object ship : ships) {
                ValkyrienShipSnapshot shipSnapshot = ValkyrienShipSnapshot.capture(ship);
                if (shipSnapshot == null || !shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }
                dimensionSnapshot.valkyrienShips.put(shipSnapshot.id, shipSnapshot);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to capture Valkyrien Skies ship transforms", exception);
        }
    }

    private static void restoreValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        restoreValkyrienShipBatch(world, dimensionSnapshot.valkyrienShips.values());
    }

    /**
     * Returns the number of ships restored. If any reflective step fails, it returns 0, even when
     * some ships were already restored.
     */
    private static int restoreValkyrienShipBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);

            int restoredShips = 0;
            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }

                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship == null || !shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    continue;
                }

                shipSnapshot.restore(world, shipWorld, ship);
                restoredShips++;
            }
            return restoredShips;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to restore Valkyrien Skies ship transforms", exception);
            return 0;
        }
    }

    private static Object getValkyrienShipWorld(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
        return vsGameUtilsClass.getMethod("getShipObjectWorld", class_3218.class).invoke(null, world);
    }

    private static Object getValkyrienAllShips(Object shipWorld) throws ReflectiveOperationException {
        return shipWorld.getClass().getMethod("getAllShips").invoke(shipWorld);
    }

    private static String getValkyrienDimensionId(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
        return String.valueOf(vsGameUtilsClass.getMethod("getDimensionId", class_1937.class).invoke(null, world));
    }

    private static Object getValkyrienLoadedShipManagingPos(class_3218 world, class_2338 pos) throws ReflectiveOperationException {
        return getValkyrienLoadedShipManagingPosMethod().invoke(null, world, pos);
    }

    /**
     * The cache is a plain static field. Concurrent first calls may each resolve the method, but
     * they arrive at the same result.
     */
    private static Method getValkyrienLoadedShipManagingPosMethod() throws ReflectiveOperationException {
        if (valkyrienGetLoadedShipManagingPosMethod != null) {
            return valkyrienGetLoadedShipManagingPosMethod;
        }

        // Tries each known parameter signature in turn and caches the first match.
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
        try {
            valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_1937.class, class_2382.class);
        } catch (NoSuchMethodException ignored) {
            try {
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_3218.class, class_2382.class);
            } catch (NoSuchMethodException ignoredAgain) {
                // If none of the three signatures exists, NoSuchMethodException propagates and
                // nothing is cached, so the lookup is retried on the next call.
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_1937.class, class_2338.class);
            }
        }
        return valkyrienGetLoadedShipManagingPosMethod;
    }

    /**
     * Each of these log-once flags is static, so only the first failure is logged for the whole
     * JVM. The flags are shared by every instance and are never reset.
     */
    private static void logValkyrienSkiesFailure(String message, Throwable exception) {
        if (valkyrienSkiesFailureLogged) {
            return;
        }

        valkyrienSkiesFailureLogged = true;
        LOGGER.warn("{}; VS ship positions will fall back to live data", message, exception);
    }

    private static void logValkyrienSkiesTeleportFailure(Throwable exception) {
        if (valkyrienSkiesTeleportFailureLogged) {
            return;
        }

        valkyrienSkiesTeleportFailureLogged = true;
        LOGGER.warn("Failed to teleport Valkyrien Skies ship via VS API; falling back to direct transform restore", exception);
    }

    private static void logEurekaShipControlFailure(Throwable exception) {
        if (eurekaShipControlFailureLogged) {
            return;
        }

        eurekaShipControlFailureLogged = true;
        LOGGER.warn("Failed to neutralize Valkyrien Skies/Eureka ship controls before rollback; moving ships may drift during restore", exception);
    }

    private static void logEurekaMountedPlayerRepairFailure(Throwable exception) {
        if (eurekaMountedPlayerRepairFailureLogged) {
            return;
        }

        eurekaMountedPlayerRepairFailureLogged = true;
        LOGGER.warn("Failed to repair Eureka mounted player controls; reloaded helm seats may remain non-drivable", exception);
    }

    /**
     * Returns false when Valkyrien Skies is absent, when an argument is null, or when the
     * reflective call fails.
     */
    private static boolean isValkyrienShipyardBlock(class_3218 world, class_2338 pos) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) || world == null || pos == null) {
            return false;
        }

        try {
            return Boolean.TRUE.equals(getValkyrienIsBlockInShipyardMethod().invoke(null, world, pos));
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesShipyardFailure(exception);
            return false;
        }
    }

    /**
     * Returns false when Valkyrien Skies is absent, when the world is null, or when the reflective
     * call fails.
     */
    private static boolean isValkyrienShipyardChunk(class_3218 world, int chunkX, int chunkZ) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) || world == null) {
            return false;
        }

        try {
            return Boolean.TRUE.equals(getValkyrienIsChunkInShipyardMethod().invoke(null, world, chunkX, chunkZ));
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesShipyardFailure(exception);
            return false;
        }
    }

    /**
     * Resolves the method lazily and caches it in a static field. Class.forName throws when
     * Valkyrien Skies is not loaded, and the caller must handle that.
     */
    private static Method getValkyrienIsBlockInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsBlockInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
            valkyrienIsBlockInShipyardMethod = vsGameUtilsClass.getMethod("isBlockInShipyard", class_1937.class, class_2338.class);
        }
        return valkyrienIsBlockInShipyardMethod;
    }

    private static Method getValkyrienIsChunkInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsChunkInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
            valkyrienIsChunkInShipyardMethod = vsGameUtilsClass.getMethod("isChunkInShipyard", class_1937.class, int.class, int.class);
        }
        return valkyrienIsChunkInShipyardMethod;
    }

    private static void logValkyrienSkiesShipyardFailure(Throwable throwable) {
        if (valkyrienSkiesShipyardFailureLogged) {
            return;
        }
        valkyrienSkiesShipyardFailureLogged = true;
        LOGGER.warn("Failed to query Valkyrien Skies shipyard state; VS shipyard blocks may be handled as normal blocks", throwable);
    }

    /**
     * Scheduling a world save discards every queued player-only save. Player saves scheduled
     * afterwards still queue up, but they stay blocked until this world save has fired.
     */
    private void scheduleWorldSnapshotSave(class_3222 player, WorldContext context, ReturnByDeathServerConfig.SnapshotDelayTicks delay) {
        long delayTicks = randomDelayTicks(delay);
        this.pendingWorldSnapshotSave = new PendingWorldSnapshotSave(player.method_5667(), context, this.serverTicks + delayTicks);
        this.pendingPlayerSnapshotSaves.clear();
    }

    private void schedulePlayerSnapshotSave(class_3222 player, WorldContext context, ReturnByDeathServerConfig.SnapshotDelayTicks delay) {
        long delayTicks = randomDelayTicks(delay);
        this.pendingPlayerSnapshotSaves.put(player.method_5667(), new PendingPlayerSnapshotSave(player.method_5667(), context, this.serverTicks + delayTicks));
    }

    /**
     * The delay never drops below 20 ticks, and max is raised to at least min. For example, min 5
     * and max 10 returns exactly 20, while min 40 and max 100 returns a uniform value from 40 to
     * 100 inclusive.
     */
    private long randomDelayTicks(ReturnByDeathServerConfig.SnapshotDelayTicks delay) {
        long minDelayTicks = Math.max(20L, delay.minTicks());
        long maxDelayTicks = Math.max(minDelayTicks, delay.maxTicks());
        if (maxDelayTicks == minDelayTicks) {
            return minDelayTicks;
        }
        // Here max + 1 would overflow, so the single-bound form is used instead. It excludes max
        // itself.
        if (maxDelayTicks == Long.MAX_VALUE) {
            return minDelayTicks + ThreadLocalRandom.current().nextLong(maxDelayTicks - minDelayTicks);
        }
        return ThreadLocalRandom.current().nextLong(minDelayTicks, maxDelayTicks + 1L);
    }

    /**
     * The world save runs first. While it is pending, tickPlayerSnapshotSaves does nothing.
     */
    private void tickPendingSnapshotSaves(MinecraftServer server) {
        tickWorldSnapshotSave(server);
        tickPlayerSnapshotSaves(server);
    }

    /**
     * Due ticks are absolute serverTicks values, so a pause must shift each of them by the same
     * amount.
     */
    private void delayPendingSnapshotSaves(long delayTicks) {
        if (this.pendingWorldSnapshotSave != null) {
            this.pendingWorldSnapshotSave.dueTick += delayTicks;
        }

        for (PendingPlayerSnapshotSave pendingSave : this.pendingPlayerSnapshotSaves.values()) {
            pendingSave.dueTick += delayTicks;
        }
    }

    private void tickWorldSnapshotSave(MinecraftServer server) {
        PendingWorldSnapshotSave pendingSave = this.pendingWorldSnapshotSave;
        if (pendingSave == null || this.serverTicks < pendingSave.dueTick) {
            return;
        }

        // The save stays pending, and is retried on later ticks, during the first 100 ticks after
        // a scheduled world save completed and while the context is already capturing.
        if (this.serverTicks - this.lastPostRollbackAutoSaveCompletedTick < POST_ROLLBACK_AUTO_SAVE_COOLDOWN_TICKS
                || pendingSave.context.snapshotInProgress.get()) {
            return;
        }

        // If neither the requesting player nor anyone else is online, the save stays pending until
        // a player joins.
        class_3222 player = this.getSnapshotAnchorPlayer(server, pendingSave.playerUuid);
        if (player == null) {
            return;
        }
        // Cleared before the async capture, so the save cannot start twice. A failed capture is
        // logged and is not rescheduled.
        this.pendingWorldSnapshotSave = null;
        this.captureSnapshot(player, SnapshotSlot.LATEST, true)
                .whenComplete((unused, throwable) -> server.execute(() -> {
                    if (throwable != null) {
                        LOGGER.error("Scheduled world snapshot failed for player {}", player.method_5477().getString(), throwable);
                        return;
                    }
                    this.lastPostRollbackAutoSaveCompletedTick = this.serverTicks;
                }));
    }

    private void tickPlayerSnapshotSaves(MinecraftServer server) {
        if (this.pendingPlayerSnapshotSaves.isEmpty() || this.pendingWorldSnapshotSave != null) {
            return;
        }

        // Iterates over a copy because entries are removed inside the loop.
        for (PendingPlayerSnapshotSave pendingSave : new ArrayList<>(this.pendingPlayerSnapshotSaves.values())) {
            if (this.serverTicks < pendingSave.dueTick || pendingSave.context.snapshotInProgress.get()) {
                continue;
            }

            class_3222 player = server.method_3760().method_14602(pendingSave.playerUuid);
            // Removed even when the player is offline, so saves for players who left are dropped,
            // not retried.
            this.pendingPlayerSnapshotSaves.remove(pendingSave.playerUuid);
            if (player == null) {
                continue;
            }

            capturePlayerDataSnapshot(player, pendingSave.context);
        }
    }

    /**
     * Falls back to the first online player when the preferred one has left. Returns null only
     * when nobody is online.
     */
    private class_3222 getSnapshotAnchorPlayer(MinecraftServer server, UUID preferredPlayerUuid) {
        class_3222 player = server.method_3760().method_14602(preferredPlayerUuid);
        if (player != null) {
            return player;
        }

        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * Snapshots are loaded lazily on first use. Nothing is recorded when there is no active
     * snapshot or while one is being restored.
     */
    private void capturePlayerDataSnapshot(class_3222 player, WorldContext context) {
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            context.loadRuntimeSnapshots();
            snapshot = context.getActiveRuntimeSnapshot();
        }
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordPlayer(player);
        context.persistRuntimeSnapshotAsync(snapshot.slot, snapshot, this.ioExecutor);
    }

    private void restoreBlocks(MinecraftServer server, RuntimeSnapshot snapshot,
            Map<class_5321<class_1937>, Map<class_2338, class_2680>> createContraptionStaticSourceBlocks) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            Map<class_2338, class_2680> createContraptionSourceBlocks = createContraptionStaticSourceBlocks.getOrDefault(dimensionSnapshot.dimension, Map.of());

            // Entries are applied in reverse of the map's iteration order. For an
            // insertion-ordered map, this undoes the most recent change first.
            List<Map.Entry<class_2338, BlockSnapshot>> entries = new ArrayList<>(dimensionSnapshot.changedBlocks.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<class_2338, BlockSnapshot> entry : entries) {
                class_2338 pos = entry.getKey();
                BlockSnapshot blockSnapshot = entry.getValue();
                // Positions claimed by a contraption's source blocks are left untouched, so they
                // do not clash with the moved structure.
                if (shouldSkipCreateContraptionStaticBlockRestore(createContraptionSourceBlocks, pos, blockSnapshot.state)) {
                    continue;
                }
                world.method_8652(pos, blockSnapshot.state, 51);
                restoreBlockEntity(world, pos, blockSnapshot.state, blockSnapshot.blockEntityNbt);
            }
        }
    }

    /**
     * This runs over two maps. changedBlockEntities is restored first, and only for positions that
     * blockEntities does not cover. The blockEntities entries then take precedence, except for
     * shipyard positions.
     */
    private void restoreBlockEntities(MinecraftServer server, RuntimeSnapshot snapshot,
            Map<class_5321<class_1937>, Map<class_2338, class_2680>> createContraptionStaticSourceBlocks) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            Map<class_2338, class_2680> createContraptionSourceBlocks = createContraptionStaticSourceBlocks.getOrDefault(dimensionSnapshot.dimension, Map.of());

            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.changedBlockEntities.values()) {
                // Skipped here so that a position listed in both maps is written once, by the loop
                // below.
                if (dimensionSnapshot.blockEntities.containsKey(blockEntitySnapshot.pos)) {
                    continue;
                }
                if (shouldSkipCreateContraptionStaticBlockRestore(createContraptionSourceBlocks, blockEntitySnapshot.pos, blockEntitySnapshot.state)) {
                    continue;
                }

                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }

            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.blockEntities.values()) {
                // Only the blockEntities pass checks the shipyard. changedBlockEntities entries
                // are restored regardless.
                if (isValkyrienShipyardBlock(world, blockEntitySnapshot.pos)) {
                    continue;
                }
                if (shouldSkipCreateContraptionStaticBlockRestore(createContraptionSourceBlocks, blockEntitySnapshot.pos, blockEntitySnapshot.state)) {
                    continue;
                }

                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }
        }
    }

    private static boolean shouldSkipCreateContraptionStaticBlockRestore(Map<class_2338, class_2680> createContraptionSourceBlocks, class_2338 pos, class_2680 state) {
        return createContraptionSourceBlocks.containsKey(pos);
    }

    boolean shouldSkipCreateContraptionStaticBlockRestore(Map<class_2338, class_2680> createContraptionSourceBlocks, class_2338 pos) {
        return createContraptionSourceBlocks.containsKey(pos);
    }

    Map<class_2338, class_2680> getCreateContraptionStaticSourceBlocks(class_2499 entityNbtList) {
        Map<class_2338, class_2680> blocks = new HashMap<>();
        for (int i = 0; i < entityNbtList.size(); i++) {
            addCreateContraptionStaticSourceBlocks(blocks, entityNbtList.method_10602(i));
        }
        return blocks;
    }

    /**
     * Dimensions with no contraption blocks get no entry, and callers then fall back to an empty
     * map.
     */
    private static Map<class_5321<class_1937>, Map<class_2338, class_2680>> getCreateContraptionStaticSourceBlocks(MinecraftServer server, RuntimeSnapshot snapshot) {
        Map<class_5321<class_1937>, Map<class_2338, class_2680>> sourceBlocks = new HashMap<>();
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            Map<class_2338, class_2680> dimensionSourceBlocks = getCreateContraptionStaticSourceBlocks(dimensionSnapshot);
            if (!dimensionSourceBlocks.isEmpty()) {
                sourceBlocks.put(dimensionSnapshot.dimension, dimensionSourceBlocks);
            }
        }
        return sourceBlocks;
    }

    /**
     * Live entities are collected before changed ones. With putIfAbsent, the first claim on a
     * position wins.
     */
    private static Map<class_2338, class_2680> getCreateContraptionStaticSourceBlocks(DimensionSnapshot dimensionSnapshot) {
        Map<class_2338, class_2680> blocks = new HashMap<>();
        addCreateContraptionStaticSourceBlocks(blocks, dimensionSnapshot.entities);
        addCreateContraptionStaticSourceBlocks(blocks, dimensionSnapshot.changedEntities.values());
        return blocks;
    }

    /**
     * Each block is recorded at two positions: anchor plus local offset, and the offset passed
     * through the entity's structure transform. This covers both where the block came from and
     * where it currently sits. Any reflective failure is logged at debug level, and blocks already
     * added stay in the map.
     */
    private static void addCreateContraptionStaticSourceBlocks(Map<class_2338, class_2680> blocks, class_1297 entity) {
        if (!isCreateContraptionEntity(entity)) {
            return;
        }

        try {
            Object contraption = entity.getClass().getMethod("getContraption").invoke(entity);
            if (contraption == null) {
                return;
            }

            Object anchorObject = contraption.getClass().getField("anchor").get(contraption);
            Object blocksObject = contraption.getClass().getMethod("getBlocks").invoke(contraption);
            if (!(anchorObject instanceof class_2338 anchor) || !(blocksObject instanceof Map<?, ?> contraptionBlocks)) {
                return;
            }

            Object transform = createCreateStructureTransform(entity);
            for (Map.Entry<?, ?> entry : contraptionBlocks.entrySet()) {
                Object structureBlockInfo = entry.getValue();
                class_2338 localPos = entry.getKey() instanceof class_2338 blockPos ? blockPos : getCreateStructureBlockInfoPos(structureBlockInfo);
                class_2680 movedState = getCreateStructureBlockInfoState(structureBlockInfo);
                if (localPos == null || movedState == null) {
                    continue;
                }

                blocks.putIfAbsent(anchor.method_10081(localPos), movedState);
                class_2338 transformedPos = getTransformedCreateContraptionPos(transform, localPos);
                if (transformedPos != null) {
                    blocks.putIfAbsent(transformedPos, movedState);
                }
            }
        } catch (Exception exception) {
            LOGGER.debug("Failed to collect Create contraption source blocks for {}", entity.method_5667(), exception);
        }
    }

    private static void addCreateContraptionStaticSourceBlocks(Map<class_2338, class_2680> blocks, Collection<EntitySnapshot> entitySnapshots) {
        for (EntitySnapshot entitySnapshot : entitySnapshots) {
            addCreateContraptionStaticSourceBlocks(blocks, entitySnapshot);
        }
    }

    private static void addCreateContraptionStaticSourceBlocks(Map<class_2338, class_2680> blocks, EntitySnapshot entitySnapshot) {
        if (!entitySnapshot.isCreateContraptionEntity()) {
            return;
        }

        addCreateContraptionStaticSourceBlocks(blocks, entitySnapshot.nbt);
    }

    private static void addCreateContraptionStaticSourceBlocks(Map<class_2338, class_2680> blocks, class_2487 entityNbt) {
        // The entity needs a Create contraption id and compound-type (10) tags for Contraption,
        // Anchor and Blocks. Otherwise nothing is added.
        if (!isCreateContraptionEntityId(entityNbt.method_10558("id")) || !entityNbt.method_10573("Contraption", 10)) {
            return;
        }

        class_2487 contraptionNbt = entityNbt.method_10562("Contraption");
        if (!contraptionNbt.method_10573("Anchor", 10) || !contraptionNbt.method_10573("Blocks", 10)) {
            return;
        }

        class_2487 blocksNbt = contraptionNbt.method_10562("Blocks");
        class_2499 paletteNbt = blocksNbt.method_10554("Palette", 10);
        class_2499 blockListNbt = blocksNbt.method_10554("BlockList", 10);
        if (paletteNbt.isEmpty() || blockListNbt.isEmpty()) {
            return;
        }

        List<class_2680> palette = new ArrayList<>();
        for (int i = 0; i < paletteNbt.size(); i++) {
            palette.add(class_2512.method_10681(class_7923.field_41175.method_46771(), paletteNbt.method_10602(i)));
        }

        class_2338 anchor = readCreateContraptionAnchor(contraptionNbt.method_10562("Anchor"));
        for (int i = 0; i < blockListNbt.size(); i++) {
            class_2487 blockNbt = blockListNbt.method_10602(i);
            int stateIndex = blockNbt.method_10550("State");
            // Block entries with a palette index out of range or no Pos are skipped rather than
            // failing the whole contraption.
            if (stateIndex < 0 || stateIndex >= palette.size() || !blockNbt.method_10545("Pos")) {
                continue;
            }

            class_2338 sourcePos = anchor.method_10081(class_2338.method_10092(blockNbt.method_10537("Pos")));
            blocks.putIfAbsent(sourcePos, palette.get(stateIndex));
        }
    }

    private static class_2338 readCreateContraptionAnchor(class_2487 anchorNbt) {
        return new class_2338(anchorNbt.method_10550("X"), anchorNbt.method_10550("Y"), anchorNbt.method_10550("Z"));
    }

    public void restoreCapturedBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2487 nbt) {
        restoreBlockEntity(world, pos, state, nbt);
    }

    /**
     * A null tag means no block entity was recorded at this position, so any current one is
     * removed.
     */
    private void restoreBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2487 nbt) {
        if (nbt == null) {
            world.method_8544(pos);
            notifyRestoredBlockEntity(world, pos, state, null);
            return;
        }

        class_2586 currentBlockEntity = world.method_8321(pos);
        // Create belts are updated in place instead of being replaced. When this returns true, the
        // generic path below is skipped.
        if (restoreCreateBeltBlockEntity(currentBlockEntity, nbt)) {
            return;
        }

        class_2586 blockEntity = class_2586.method_11005(pos, state, nbt.method_10553());
        if (blockEntity != null) {
            blockEntity.method_31662(world);
            world.method_8438(blockEntity);
            blockEntity.method_5431();
            notifyRestoredBlockEntity(world, pos, state, blockEntity);
            stabilizeStoppedCreateContraptionController(world, pos, blockEntity, nbt);
        }
    }

    /**
     * Returns true whenever the current entity is a belt, even if the reflective restore failed.
     * This ensures the belt is never swapped for a freshly created entity. With no Inventory tag,
     * the belt is left unchanged.
     */
    private boolean restoreCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        if (blockEntity == null || !CREATE_BELT_BLOCK_ENTITY_CLASS.equals(blockEntity.getClass().getName())) {
            return false;
        }

        // A different length, index or controller flag means the belt layout changed, so the whole
        // entity is re-read, not just its items.
        if (requiresFullCreateBeltBlockEntityRestore(blockEntity, nbt)) {
            return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
        }

        if (!nbt.method_10573("Inventory", 10)) {
            return true;
        }

        try {
            Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
            if (inventory == null) {
                // No inventory object to read into, so the full restore is used instead.
                return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
            }

            class_2487 inventoryNbt = nbt.method_10562("Inventory").method_10553();
            Method readMethod = inventory.getClass().getMethod("read", class_2487.class);
            readMethod.invoke(inventory, inventoryNbt);
            clearCreateBeltInventoryTransientState(inventory, inventoryNbt);
            blockEntity.method_5431();
            invokeNoArgIfPresent(blockEntity, "sendData");
        } catch (Exception exception) {
            LOGGER.debug("Failed to restore Create belt inventory at {}", blockEntity.method_11016(), exception);
        }
        return true;
    }

    /**
     * Falls back to false when reflection fails. That sends the belt down the inventory-only path.
     */
    private boolean requiresFullCreateBeltBlockEntityRestore(class_2586 blockEntity, class_2487 nbt) {
        try {
            int currentLength = getIntField(blockEntity, "beltLength");
            int currentIndex = getIntField(blockEntity, "index");
            boolean currentController = Boolean.TRUE.equals(blockEntity.getClass().getMethod("isController").invoke(blockEntity));
            return currentLength != nbt.method_10550("Length")
                    || currentIndex != nbt.method_10550("Index")
                    || currentController != nbt.method_10577("IsController");
        } catch (Exception exception) {
            LOGGER.debug("Failed to compare Create belt structure at {}", blockEntity.method_11016(), exception);
            return false;
        }
    }

    private boolean restoreFullCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        try {
            // getDeclaredMethod can return a non-public method, so it is made accessible first.
            // Only methods declared on the runtime class itself are found.
            Method readMethod = blockEntity.getClass().getDeclaredMethod("read", class_2487.class, boolean.class);
            readMethod.setAccessible(true);
            readMethod.invoke(blockEntity, nbt.method_10553(), false);
            if (nbt.method_10573("Inventory", 10)) {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                if (inventory != null) {
                    clearCreateBeltInventoryTransientState(inventory, nbt.method_10562("Inventory"));
                }
            }

            blockEntity.method_5431();
            invokeNoArgIfPresent(blockEntity, "sendData");
        } catch (Exception exception) {
            LOGGER.debug("Failed to restore full Create belt block entity at {}", blockEntity.method_11016(), exception);
        }
        return true;
    }

    private int getIntField(Object target, String fieldName) throws ReflectiveOperationException {
        // getField only sees public fields, including inherited ones, so setAccessible does not
        // widen what can be read.
        Field field = target.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.getInt(target);
    }

    /**
     * The pending insert and remove lists are always emptied. lazyClientItem is nulled only when
     * the NBT has no tag of type 10 under "LazyItem".
     */
    private void clearCreateBeltInventoryTransientState(Object inventory, class_2487 inventoryNbt) throws ReflectiveOperationException {
        clearListFieldIfPresent(inventory, "toInsert");
        clearListFieldIfPresent(inventory, "toRemove");
        if (!inventoryNbt.method_10573("LazyItem", 10)) {
            setCreateBeltFieldIfPresent(inventory, "lazyClientItem", null);
        }
    }

    private void clearListFieldIfPresent(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        Object value = field.get(target);
        if (value instanceof List<?> list) {
            list.clear();
        }
    }

    private void setCreateBeltFieldIfPresent(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * getDeclaredField only sees the exact class, so this walks up the superclass chain. It
     * returns null when no class in the chain declares the field.
     */
    private Field getDeclaredFieldIfPresent(Class<?> targetClass, String fieldName) throws SecurityException {
        Class<?> currentClass = targetClass;
        while (currentClass != null) {
            try {
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return null;
    }

    /**
     * notifyUpdate is tried first. sendData runs only when notifyUpdate is missing or its call
     * threw, because invokeNoArgIfPresent returns false in both cases.
     */
    private void notifyRestoredBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        world.method_8413(pos, state, state, 3);
        if (blockEntity != null && !invokeNoArgIfPresent(blockEntity, "notifyUpdate")) {
            invokeNoArgIfPresent(blockEntity, "sendData");
        }
    }

    /**
     * The controller is stabilized once now and then again on each of the next 40 tick passes.
     * Repeating the reset keeps a stale flag from re-arming it later.
     */
    private void stabilizeStoppedCreateContraptionController(class_3218 world, class_2338 pos, class_2586 blockEntity, class_2487 nbt) {
        if (!isStoppedCreateContraptionController(blockEntity, nbt)) {
            return;
        }

        stabilizeStoppedCreateContraptionControllerBlockEntity(blockEntity);
        pendingStoppedCreateContraptionStabilizations.put(
                stoppedCreateContraptionStabilizationKey(world.method_27983(), pos),
                new PendingStoppedCreateContraptionStabilization(world.method_27983(), pos.method_10062(), CREATE_STOPPED_CONTRAPTION_STABILIZATION_TICKS));
    }

    private boolean isStoppedCreateContraptionController(class_2586 blockEntity, class_2487 nbt) {
        // A controller counts as stopped only when "Running" is present and false. A missing key
        // means it is not stopped.
        if (blockEntity == null || nbt == null || !nbt.method_10545("Running") || nbt.method_10577("Running")) {
            return false;
        }

        String className = blockEntity.getClass().getName();
        return className.startsWith("com.simibubi.create.content.contraptions.")
                && getDeclaredFieldIfPresent(blockEntity.getClass(), "assembleNextTick") != null;
    }

    /**
     * The loop runs over a copy of the values, so entries can be removed from the map during it.
     * An entry is dropped early when its world or controller is gone. Otherwise a count of 40
     * removes it on its 40th pass.
     */
    private void tickStoppedCreateContraptionStabilizations(MinecraftServer server) {
        List<PendingStoppedCreateContraptionStabilization> pendingStabilizations = new ArrayList<>(pendingStoppedCreateContraptionStabilizations.values());
        for (PendingStoppedCreateContraptionStabilization pendingStabilization : pendingStabilizations) {
            class_3218 world = server.method_3847(pendingStabilization.dimension);
            if (world == null) {
                pendingStoppedCreateContraptionStabilizations.remove(stoppedCreateContraptionStabilizationKey(pendingStabilization));
                continue;
            }

            class_2586 blockEntity = world.method_8321(pendingStabilization.pos);
            if (blockEntity == null || !isCreateContraptionControllerBlockEntity(blockEntity)) {
                pendingStoppedCreateContraptionStabilizations.remove(stoppedCreateContraptionStabilizationKey(pendingStabilization));
                continue;
            }

            stabilizeStoppedCreateContraptionControllerBlockEntity(blockEntity);
            pendingStabilization.remainingTicks--;
            if (pendingStabilization.remainingTicks <= 0) {
                pendingStoppedCreateContraptionStabilizations.remove(stoppedCreateContraptionStabilizationKey(pendingStabilization));
            }
        }
    }

    private boolean isCreateContraptionControllerBlockEntity(class_2586 blockEntity) {
        String className = blockEntity.getClass().getName();
        return className.startsWith("com.simibubi.create.content.contraptions.")
                && getDeclaredFieldIfPresent(blockEntity.getClass(), "assembleNextTick") != null;
    }

    /**
     * disassemble is called only when the controller is running or still holds a moved
     * contraption. The three fields are then forced regardless. An exception at any step skips the
     * remaining steps and is only logged at debug level.
     */
    private void stabilizeStoppedCreateContraptionControllerBlockEntity(class_2586 blockEntity) {
        try {
            boolean running = Boolean.TRUE.equals(getCreateFieldValueIfPresent(blockEntity, "running"));
            Object movedContraption = getCreateFieldValueIfPresent(blockEntity, "movedContraption");
            if (running || movedContraption != null) {
                invokeNoArgIfPresent(blockEntity, "disassemble");
            }
            setCreateFieldIfPresent(blockEntity, "running", false);
            setCreateFieldIfPresent(blockEntity, "assembleNextTick", false);
            setCreateFieldIfPresent(blockEntity, "movedContraption", null);
            blockEntity.method_5431();
            invokeNoArgIfPresent(blockEntity, "sendData");
        } catch (Exception exception) {
            LOGGER.debug("Failed to stabilize stopped Create contraption controller at {}", blockEntity.method_11016(), exception);
        }
    }

    private Object getCreateFieldValueIfPresent(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        return field.get(target);
    }

    private void setCreateFieldIfPresent(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String stoppedCreateContraptionStabilizationKey(PendingStoppedCreateContraptionStabilization pendingStabilization) {
        return stoppedCreateContraptionStabilizationKey(pendingStabilization.dimension, pendingStabilization.pos);
    }

    /**
     * The dimension id is part of the key, so the same packed position in two dimensions gives two
     * separate entries.
     */
    private static String stoppedCreateContraptionStabilizationKey(class_5321<class_1937> dimension, class_2338 pos) {
        return dimensionId(dimension) + ":" + pos.method_10063();
    }

    /**
     * getMethod finds only public methods, including inherited ones. The result is true only when
     * the call finished without throwing. A missing method is not logged.
     */
    private boolean invokeNoArgIfPresent(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.invoke(target);
            return true;
        } catch (NoSuchMethodException ignored) {
            // Missing hooks are normal.
            return false;
        } catch (Exception exception) {
            LOGGER.debug("Failed to invoke optional compatibility hook {} on {}", methodName, target.getClass().getName(), exception);
            return false;
        }
    }

    /**
     * The discarded set stops an entity from being handled twice when cleanup boxes overlap.
     * class_3222 entities are never discarded.
     */
    private void discardLiveCreateContraptionsBeforeBlockRestore(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (!dimensionSnapshot.hasBlockRestoreTargets()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            Set<UUID> discarded = new HashSet<>();
            for (class_238 box : dimensionSnapshot.getCreateContraptionCleanupBoxes(world)) {
                List<class_1297> entities = world.method_18023(
                        class_5575.method_31795(class_1297.class),
                        box,
                        entity -> !(entity instanceof class_3222)
                                && isCreateContraptionEntity(entity)
                                && !discarded.contains(entity.method_5667()));
                for (class_1297 entity : entities) {
                    discarded.add(entity.method_5667());
                    entity.method_31472();
                }
            }
        }
    }

    /**
     * This scans every entity in the world, not just a box query, and tests each one against the
     * box. It skips class_3222 entities and those for which method_31481 is already true.
     */
    void discardLiveCreateContraptionsIntersectingBox(class_3218 world, class_238 box) {
        List<class_238> boxes = List.of(box);
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof class_3222 || entity.method_31481() || !isCreateContraptionEntity(entity)) {
                continue;
            }
            if (createContraptionIntersectsBoxes(entity, boxes)) {
                entity.method_31472();
            }
        }
    }

    /**
     * The order matters here. Chunks are loaded first so lookups can find entities. Entities
     * spawned since the snapshot are removed next. The box is then emptied before its snapshot
     * entities are respawned. Changed entities are replaced last. Entities for which
     * isValkyrienEntity is true are left alone at every step.
     */
    private void restoreEntities(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            prepareEntityChunksForRestore(world, dimensionSnapshot);
            for (EntitySnapshot spawnedEntity : dimensionSnapshot.spawnedEntities.values()) {
                if (spawnedEntity.isValkyrienEntity()) {
                    continue;
                }
                discardEntity(world, spawnedEntity);
            }
            if (dimensionSnapshot.entityBox != null) {
                // Discarding by UUID first also catches tracked entities that have since moved
                // outside entityBox.
                for (UUID uuid : dimensionSnapshot.entityUuids) {
                    class_1297 entity = world.method_14190(uuid);
                    if (entity != null && !(entity instanceof class_3222) && !isValkyrienEntity(entity)) {
                        entity.method_31472();
                    }
                }
                List<class_1297> currentEntities = world.method_18023(
                        class_5575.method_31795(class_1297.class),
                        dimensionSnapshot.entityBox,
                        entity -> !(entity instanceof class_3222) && !isValkyrienEntity(entity));
                for (class_1297 entity : currentEntities) {
                    entity.method_31472();
                }
                for (EntitySnapshot entitySnapshot : dimensionSnapshot.entities) {
                    if (entitySnapshot.isValkyrienEntity()) {
                        continue;
                    }
                    spawnEntitySnapshot(world, entitySnapshot);
                }
            }
            for (EntitySnapshot entitySnapshot : dimensionSnapshot.changedEntities.values()) {
                if (entitySnapshot.isValkyrienEntity()) {
                    continue;
                }
                // The live entity with this UUID is removed before the snapshot copy is added, so
                // the two never exist at once.
                discardEntity(world, entitySnapshot);
                spawnEntitySnapshot(world, entitySnapshot);
            }
            saveEntityManager(world);
        }
    }

    /**
     * Each distinct chunk is requested once. If no chunk qualifies, the method returns before
     * touching the entity manager.
     */
    private void prepareEntityChunksForRestore(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        Set<class_1923> chunkPositions = new HashSet<>();
        for (EntitySnapshot entitySnapshot : dimensionSnapshot.spawnedEntities.values()) {
            if (entitySnapshot.isValkyrienEntity()) {
                continue;
            }
            chunkPositions.add(entitySnapshot.chunkPos);
        }
        for (EntitySnapshot entitySnapshot : dimensionSnapshot.changedEntities.values()) {
            if (entitySnapshot.isValkyrienEntity()) {
                continue;
            }
            chunkPositions.add(entitySnapshot.chunkPos);
        }
        for (EntitySnapshot entitySnapshot : dimensionSnapshot.entities) {
            if (entitySnapshot.isValkyrienEntity()) {
                continue;
            }
            chunkPositions.add(entitySnapshot.chunkPos);
        }
        if (chunkPositions.isEmpty()) {
            return;
        }

        for (class_1923 chunkPos : chunkPositions) {
            world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
        }
        loadPendingEntityChunks(world);
    }

    /**
     * This depends on the mixin accessor interfaces being applied to the world and to its entity
     * manager.
     */
    private void loadPendingEntityChunks(class_3218 world) {
        class_5579<class_1297> entityManager = ((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager();
        ServerEntityManagerAccessor<class_1297> entityManagerAccessor = (ServerEntityManagerAccessor<class_1297>) entityManager;
        entityManagerAccessor.rollbackResurgence$getDataAccess().method_31758(false);
        entityManagerAccessor.rollbackResurgence$loadChunks();
    }

    private void saveEntityManager(class_3218 world) {
        ((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager().method_31829();
    }

    private void discardEntity(class_3218 world, EntitySnapshot entitySnapshot) {
        loadEntityChunk(world, entitySnapshot);
        class_1297 entity = world.method_14190(entitySnapshot.uuid);
        if (entity == null) {
            entity = findLoadedEntityInChunk(world, entitySnapshot);
        }
        if (entity != null && !(entity instanceof class_3222)) {
            entity.method_31472();
        }
    }

    private class_1297 findLoadedEntityInChunk(class_3218 world, EntitySnapshot entitySnapshot) {
        return findLoadedEntityInChunk(world, entitySnapshot.uuid, entitySnapshot.chunkPos);
    }

    /**
     * The box covers the chunk's full vertical range. The +1 on the upper X and Z values reaches
     * the far face of the last block column. Only the first matching entity is returned.
     */
    private class_1297 findLoadedEntityInChunk(class_3218 world, UUID entityUuid, class_1923 chunkPos) {
        class_238 chunkBox = new class_238(
                chunkPos.method_8326(),
                world.method_31607(),
                chunkPos.method_8328(),
                chunkPos.method_8327() + 1,
                world.method_31600(),
                chunkPos.method_8329() + 1);
        List<class_1297> entities = world.method_18023(
                class_5575.method_31795(class_1297.class),
                chunkBox,
                entity -> entityUuid.equals(entity.method_5667()));
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * The stored NBT is copied, so sanitizing it never changes the snapshot, which can then be
     * reused. restoreRuntime applies only to the entity whose UUID matches the snapshot. Every
     * other entity in the loaded tree is only revived.
     */
    private void spawnEntitySnapshot(class_3218 world, EntitySnapshot entitySnapshot) {
        loadEntityChunk(world, entitySnapshot);
        class_2487 entityNbt = entitySnapshot.nbt.method_10553();
        sanitizeLivingEntityNbt(entitySnapshot, entityNbt);
        class_1299.method_17842(entityNbt, world, entity -> {
            if (entity.method_5667().equals(entitySnapshot.uuid)) {
                entitySnapshot.restoreRuntime(world, entity);
            }
            reviveRestoredEntityTree(entity);
            entity.method_22862();
            stabilizeRestoredTnt(world, entity);
            world.method_30736(entity);
            return entity;
        });
    }

    private void removeRestoredCreateContraptionDuplicateBlocks(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            // This immediate pass uses 0 ticks and is never queued.
            PendingCreateContraptionCleanup cleanup = createCreateContraptionCleanup(world, dimensionSnapshot, 0);
            runCreateContraptionDuplicateCleanup(world, cleanup);
        }
    }

    private void scheduleCreateContraptionDuplicateCleanups(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            // A scheduled cleanup is queued only if it has at least one UUID target or box. Its 20
            // ticks give 20 more passes.
            PendingCreateContraptionCleanup cleanup = createCreateContraptionCleanup(world, dimensionSnapshot, CREATE_CONTRAPTION_DUPLICATE_CLEANUP_TICKS);
            if (!cleanup.entityChunks.isEmpty() || !cleanup.boxes.isEmpty()) {
                pendingCreateContraptionCleanups.add(cleanup);
            }
        }
    }

    /**
     * The box is grown with method_1014(128.0) and cleaned right away. The same cleanup is then
     * queued for 20 more passes, so it runs 21 times in total.
     */
    void cleanupCreateContraptionsAfterAreaRollback(class_3218 world, class_238 box) {
        PendingCreateContraptionCleanup cleanup = new PendingCreateContraptionCleanup(
                world.method_27983(),
                Map.of(),
                List.of(box.method_1014(CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS)),
                CREATE_CONTRAPTION_DUPLICATE_CLEANUP_TICKS);
        runCreateContraptionDuplicateCleanup(world, cleanup);
        pendingCreateContraptionCleanups.add(cleanup);
    }

    private PendingCreateContraptionCleanup createCreateContraptionCleanup(class_3218 world, DimensionSnapshot dimensionSnapshot, int remainingTicks) {
        Map<UUID, class_1923> entityChunks = new LinkedHashMap<>();
        addCreateContraptionEntityCleanupTargets(entityChunks, dimensionSnapshot.entities);
        addCreateContraptionEntityCleanupTargets(entityChunks, dimensionSnapshot.changedEntities.values());
        addCreateContraptionEntityCleanupTargets(entityChunks, dimensionSnapshot.spawnedEntities.values());

        // entityBox, when present, is grown by the same 128.0 as the area rollback box.
        List<class_238> boxes = new ArrayList<>(dimensionSnapshot.getCreateContraptionCleanupBoxes(world));
        if (dimensionSnapshot.entityBox != null) {
            boxes.add(dimensionSnapshot.entityBox.method_1014(CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS));
        }
        return new PendingCreateContraptionCleanup(dimensionSnapshot.dimension, entityChunks, boxes, remainingTicks);
    }

    private void addCreateContraptionEntityCleanupTargets(Map<UUID, class_1923> entityChunks, Collection<EntitySnapshot> entitySnapshots) {
        for (EntitySnapshot entitySnapshot : entitySnapshots) {
            if (entitySnapshot.isCreateContraptionEntity()) {
                entityChunks.put(entitySnapshot.uuid, entitySnapshot.chunkPos);
            }
        }
    }

    /**
     * The queue size is read before the loop, so cleanups re-added during this pass wait for the
     * next tick instead of running twice now. A null poll means the queue was emptied elsewhere.
     */
    private void tickCreateContraptionDuplicateCleanups(MinecraftServer server) {
        int pendingCount = pendingCreateContraptionCleanups.size();
        for (int i = 0; i < pendingCount; i++) {
            PendingCreateContraptionCleanup cleanup = pendingCreateContraptionCleanups.poll();
            if (cleanup == null) {
                return;
            }

            class_3218 world = server.method_3847(cleanup.dimension);
            if (world != null) {
                runCreateContraptionDuplicateCleanup(world, cleanup);
            }

            cleanup.remainingTicks--;
            if (cleanup.remainingTicks > 0) {
                pendingCreateContraptionCleanups.add(cleanup);
            }
        }
    }

    /**
     * The cleaned set is shared between the UUID targets and the box scan, so one entity is
     * processed at most once per run. A new set is made for each run, so later passes act on it
     * again.
     */
    private void runCreateContraptionDuplicateCleanup(class_3218 world, PendingCreateContraptionCleanup cleanup) {
        Set<UUID> cleaned = new HashSet<>();
        for (Map.Entry<UUID, class_1923> entry : cleanup.entityChunks.entrySet()) {
            removeCreateContraptionDuplicateBlocks(world, entry.getKey(), entry.getValue(), cleaned);
        }
        removeLoadedCreateContraptionDuplicateBlocks(world, cleanup.boxes, cleaned);
    }

    private void removeCreateContraptionDuplicateBlocks(class_3218 world, UUID entityUuid, class_1923 chunkPos, Set<UUID> cleaned) {
        if (cleaned.contains(entityUuid)) {
            return;
        }

        loadEntityChunk(world, chunkPos);
        class_1297 entity = world.method_14190(entityUuid);
        if (entity == null) {
            entity = findLoadedEntityInChunk(world, entityUuid, chunkPos);
        }
        // The entity's own UUID is what gets marked. An entity found through the chunk search is
        // therefore also skipped by the later box scan.
        if (entity != null && cleaned.add(entity.method_5667())) {
            removeCreateContraptionSourceDuplicates(world, entity);
        }
    }

    /**
     * Candidates come from two passes: entities found by a box query, and loaded entities whose
     * carried blocks reach into a box. The LinkedHashMap keeps first-seen order, and putIfAbsent
     * keeps one entry per UUID. An empty list does nothing.
     */
    private void removeLoadedCreateContraptionDuplicateBlocks(class_3218 world, List<class_238> boxes, Set<UUID> cleaned) {
        if (boxes.isEmpty()) return;
        Map<UUID, class_1297> candidates = new LinkedHashMap<>();
        for (class_238 box : boxes) {
            List<class_1297> entities = world.method_18023(class_5575.method_31795(class_1297.class), box, candidate ->
                !(candidate instanceof class_3222)
                    && isCreateContraptionEntity(candidate)
                    && !cleaned.contains(candidate.method_5667()));
            for (class_1297 entity : entities) {
                candidates.putIfAbsent(entity.method_5667(), entity);
            }
        }
        // Unlike the box query, this pass skips entities with method_31481 set. It scans every
        // loaded entity, so it catches contraptions whose own bounding box misses the boxes but
        // whose blocks reach into them.
        for (class_1297 entity : world.method_27909()) {
            if (!(entity instanceof class_3222)
                && !entity.method_31481()
                && isCreateContraptionEntity(entity)
                && !cleaned.contains(entity.method_5667())
                && createContraptionIntersectsBoxes(entity, boxes)) {
                candidates.putIfAbsent(entity.method_5667(), entity);
            }
        }
        for (Map.Entry<UUID, class_1297> entry : candidates.entrySet()) {
            // cleaned is shared across calls, so each UUID is processed at most once. It is marked
            // even when the reflective cleanup fails and only logs.
            if (cleaned.add(entry.getKey())) {
                removeCreateContraptionSourceDuplicates(world, entry.getValue());
            }
        }
    }

    private void removeCreateContraptionSourceDuplicates(class_3218 world, class_1297 entity) {
        // Runs over every entity that method_24204 returns. Entries that are not contraptions
        // return at the check below.
        entity.method_24204().forEach(restoredEntity -> removeCreateContraptionSourceDuplicatesFromEntity(world, restoredEntity));
    }

    private void removeCreateContraptionSourceDuplicatesFromEntity(class_3218 world, class_1297 entity) {
        if (!isCreateContraptionEntity(entity)) {
            return;
        }
        try {
            // Contraption members are reached by name through reflection. A missing member or a
            // failed call lands in the catch and is only logged at debug. Blocks already removed
            // earlier in the loop stay removed.
            Object contraption = entity.getClass().getMethod("getContraption").invoke(entity);
            if (contraption == null) {
                return;
            }
            Object anchorObject = contraption.getClass().getField("anchor").get(contraption);
            Object blocksObject = contraption.getClass().getMethod("getBlocks").invoke(contraption);
            if (!(anchorObject instanceof class_2338) || !(blocksObject instanceof Map<?, ?> blocks)) {
                return;
            }
            class_2338 anchor = (class_2338) anchorObject;
            Object transform = createCreateStructureTransform(entity);
            for (Map.Entry<?, ?> entry : blocks.entrySet()) {
                Object structureBlockInfo = entry.getValue();
                // A position key is used directly. Otherwise the position is read from the block
                // info value.
                class_2338 localPos = entry.getKey() instanceof class_2338 relativePos
                    ? relativePos
                    : getCreateStructureBlockInfoPos(structureBlockInfo);
                class_2680 movedState = getCreateStructureBlockInfoState(structureBlockInfo);
                if (localPos == null || movedState == null) {
                    continue;
                }
                // Both the anchor-relative and the transformed position are checked, because
                // either may hold the matching block.
                removeDuplicateCreateContraptionBlock(world, anchor.method_10081(localPos), movedState);
                removeTransformedCreateContraptionDuplicateBlock(world, transform, localPos, movedState);
            }
        } catch (Exception exception) {
            LOGGER.debug("Failed to remove duplicate Create contraption source blocks for {}", entity.method_5667(), exception);
        }
    }

    /**
     * Checks the entity's bounding box first, then each carried block. Empty boxes, a null
     * contraption, unexpected member types or a reflection failure all give false.
     */
    static boolean createContraptionIntersectsBoxes(class_1297 entity, List<class_238> boxes) {
        if (boxes.isEmpty()) {
            return false;
        }
        for (class_238 box : boxes) {
            if (box.method_994(entity.method_5829())) {
                return true;
            }
        }
        try {
            Object contraption = entity.getClass().getMethod("getContraption").invoke(entity);
            if (contraption == null) {
                return false;
            }
            Object anchorObject = contraption.getClass().getField("anchor").get(contraption);
            Object blocksObject = contraption.getClass().getMethod("getBlocks").invoke(contraption);
            if (!(anchorObject instanceof class_2338 anchor) || !(blocksObject instanceof Map<?, ?> blocks)) {
                return false;
            }
            Object transform = createCreateStructureTransform(entity);
            for (Map.Entry<?, ?> entry : blocks.entrySet()) {
                Object structureBlockInfo = entry.getValue();
                class_2338 localPos = entry.getKey() instanceof class_2338 relativePos
                    ? relativePos
                    : getCreateStructureBlockInfoPos(structureBlockInfo);
                if (localPos == null) {
                    continue;
                }
                if (blockPosIntersectsBoxes(anchor.method_10081(localPos), boxes)) {
                    return true;
                }
                class_2338 transformedPos = getTransformedCreateContraptionPos(transform, localPos);
                if (transformedPos != null && blockPosIntersectsBoxes(transformedPos, boxes)) {
                    return true;
                }
            }
        } catch (Exception exception) {
            LOGGER.debug("Failed to inspect Create contraption bounds for {}", entity.method_5667(), exception);
        }
        return false;
    }

    private static boolean blockPosIntersectsBoxes(class_2338 pos, List<class_238> boxes) {
        for (class_238 box : boxes) {
            if (blockPosIntersectsBox(pos, box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A block is the unit cell from its coordinates to coordinates + 1. The comparisons are
     * strict, so a block that only touches a box face does not count. Example: x = 5 spans 5 to 6,
     * and a box with field_1323 = 6 gives 6 > 6, which is false.
     */
    private static boolean blockPosIntersectsBox(class_2338 pos, class_238 box) {
        return pos.method_10263() + 1.0D > box.field_1323
            && pos.method_10263() < box.field_1320
            && pos.method_10264() + 1.0D > box.field_1322
            && pos.method_10264() < box.field_1325
            && pos.method_10260() + 1.0D > box.field_1321
            && pos.method_10260() < box.field_1324;
    }

    private static void removeTransformedCreateContraptionDuplicateBlock(class_3218 world, Object transform, class_2338 localPos, class_2680 movedState)
        throws ReflectiveOperationException {
        class_2338 transformedPos = getTransformedCreateContraptionPos(transform, localPos);
        if (transformedPos == null) {
            return;
        }
        Object transformedStateObject = transform.getClass().getMethod("apply", class_2680.class).invoke(transform, movedState);
        if (transformedStateObject instanceof class_2680 transformedState) {
            removeDuplicateCreateContraptionBlock(world, transformedPos, transformedState);
        }
    }

    private static class_2338 getTransformedCreateContraptionPos(Object transform, class_2338 localPos) throws ReflectiveOperationException {
        if (transform == null) {
            return null;
        }
        Object transformedPosObject = transform.getClass().getMethod("apply", class_2338.class).invoke(transform, localPos);
        return transformedPosObject instanceof class_2338 transformedPos ? transformedPos : null;
    }

    /**
     * The no-arg makeStructureTransform is searched among declared methods up the superclass
     * chain, so a non-public one is found too. setAccessible lets it be called. When the method is
     * absent the result is null, and the transformed checks are skipped.
     */
    private static Object createCreateStructureTransform(class_1297 entity) throws ReflectiveOperationException {
        Method method = getDeclaredMethodIfPresent(entity.getClass(), "makeStructureTransform");
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        return method.invoke(entity);
    }

    private static void removeDuplicateCreateContraptionBlock(class_3218 world, class_2338 pos, class_2680 expectedState) {
        class_2680 currentState = world.method_8320(pos);
        // The block is cleared only when it equals the expected state exactly and method_26215 is
        // false. Any differing block is left in place.
        if (currentState.method_26215() || !currentState.equals(expectedState)) {
            return;
        }
        world.method_8544(pos);
        world.method_8652(pos, class_2246.field_10124.method_9564(), 3 | 16 | 32);
    }

    private static class_2338 getCreateStructureBlockInfoPos(Object structureBlockInfo) throws ReflectiveOperationException {
        Object value = invokeCreateNoArgValueIfPresent(structureBlockInfo, "comp_1341", "pos");
        return value instanceof class_2338 pos ? pos : null;
    }

    private static class_2680 getCreateStructureBlockInfoState(Object structureBlockInfo) throws ReflectiveOperationException {
        Object value = invokeCreateNoArgValueIfPresent(structureBlockInfo, "comp_1342", "state");
        return value instanceof class_2680 state ? state : null;
    }

    /**
     * Names are tried in order and the first public no-arg method wins. Only NoSuchMethodException
     * moves on to the next name; other reflective failures propagate. A null target or no match
     * gives null.
     */
    private static Object invokeCreateNoArgValueIfPresent(Object target, String... methodNames) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        for (String methodName : methodNames) {
            try {
                return target.getClass().getMethod(methodName).invoke(target);
            } catch (NoSuchMethodException ignored) {
                // try the next candidate name
            }
        }
        return null;
    }

    /**
     * Walks from the class up through its superclasses. Returns null if none of them declares a
     * no-arg method with that name.
     */
    private static Method getDeclaredMethodIfPresent(Class<?> targetClass, String methodName)
        throws SecurityException {
        Class<?> currentClass = targetClass;
        while (currentClass != null) {
            try {
                return currentClass.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Clears the removed flag on the entity and every one of its passengers.
     */
    private void reviveRestoredEntityTree(class_1297 entity) {
        // Only entities with method_31481 set are touched.
        entity.method_24204().forEach(restoredEntity -> {
            if (restoredEntity.method_31481()) {
                ((EntityRemovedAccessor) restoredEntity).rollbackResurgence$unsetRemoved();
            }
        });
    }

    /**
     * Restored primed TNT resting on the ground gets gravity turned off and any downward velocity
     * cleared for a couple of ticks; the original values are put back by tickEntityStabilizations.
     */
    private void stabilizeRestoredTnt(class_3218 world, class_1297 entity) {
        // Only class_1541 entities with method_24828 true and method_5740 false are stabilized.
        if (!(entity instanceof class_1541) || !entity.method_24828() || entity.method_5740()) {
            return;
        }

        class_243 originalVelocity = entity.method_18798();
        // Replaces any earlier pending entry for the same UUID. With 2 remaining ticks, the first
        // two calls to tickEntityStabilizations count down to 0 and the third restores the values.
        pendingEntityStabilizations.put(entity.method_5667(), new PendingEntityStabilization(
            world.method_27983(), entity.method_5667(), originalVelocity, entity.method_5740(), TNT_STABILIZATION_TICKS));
        entity.method_5875(true);

        // Only a downward Y component is zeroed. X and Z are kept, and a zero or upward Y is left
        // as it is.
        if (originalVelocity.field_1351 < 0.0D) {
            entity.method_18800(originalVelocity.field_1352, 0.0D, originalVelocity.field_1350);
            entity.field_6007 = true;
        }
    }

    private void tickEntityStabilizations(MinecraftServer server) {
        // Iterates over a copy so entries can be removed from the concurrent map inside the loop.
        List<PendingEntityStabilization> pendingStabilizations = new ArrayList<>(pendingEntityStabilizations.values());
        for (PendingEntityStabilization pendingStabilization : pendingStabilizations) {
            if (pendingStabilization.remainingTicks > 0) {
                pendingStabilization.remainingTicks--;
                continue;
            }
            // remove(key, value) succeeds only if the map still holds this exact object. If a
            // newer entry replaced it for the same UUID, this stale one is skipped and the newer
            // one keeps counting down.
            if (!pendingEntityStabilizations.remove(pendingStabilization.entityUuid, pendingStabilization)) {
                continue;
            }
            // If the world or the entity is gone, or the entity is removed, the entry has already
            // been dropped and nothing is restored.
            class_3218 world = server.method_3847(pendingStabilization.dimension);
            if (world == null) {
                continue;
            }
            class_1297 entity = world.method_14190(pendingStabilization.entityUuid);
            if (entity == null || entity.method_31481()) {
                continue;
            }
            entity.method_5875(pendingStabilization.originalNoGravity);
            // The full original velocity comes back, including any downward component that was
            // zeroed when stabilizing.
            entity.method_18799(pendingStabilization.originalVelocity);
            entity.field_6007 = true;
        }
    }

    private void flushDirtyRuntimeSnapshots() {
        for (WorldContext context : worlds.values()) {
            context.flushDirtyRuntimeSnapshots(ioExecutor);
        }
    }

    /**
     * Lures hostiles near players that have Witch Fragrance and, from ten layers on, buffs them.
     */
    private void applyWitchFragranceAura(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
            if (fragrance == null) {
                continue;
            }
            // Layers is the amplifier plus one and never below 1; an overflow of amplifier + 1
            // also clamps to 1. Example: amplifier 24 gives layers 25, radius 36, follow-range
            // amplifier 35 and buff amplifier min(2, 50) - 1 = 1.
            int layers = Math.max(1, fragrance.method_5578() + 1);
            int radius = WITCH_FRAGRANCE_BASE_RADIUS + layers - 1;
            int followRangeAmplifier = Math.max(0, radius - 1);
            // This is negative below 10 layers, so buffs start at 10 layers with amplifier 0 and
            // stop rising at 49 from 500 layers on. The radius has no cap.
            int buffAmplifier = Math.min(layers / WITCH_FRAGRANCE_BUFF_LAYER_STEP, WITCH_FRAGRANCE_MAX_HOSTILE_BUFF_LEVEL) - 1;
            class_3218 world = player.method_51469();
            class_238 box = player.method_5829().method_1014(radius);
            List<class_1588> entities = world.method_18023(
                class_5575.method_31795(class_1588.class),
                box,
                hostile -> hostile.method_5805() && !hostile.method_31481()
            );
            for (class_1588 hostile : entities) {
                applyOrRefreshStatusEffect(hostile, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT, followRangeAmplifier);
                if (buffAmplifier >= 0) {
                    applyOrRefreshStatusEffect(hostile, ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT, buffAmplifier);
                    applyOrRefreshStatusEffect(hostile, ReturnByDeathMod.WITCH_FRAGRANCE_RESISTANCE_EFFECT, buffAmplifier);
                    applyOrRefreshStatusEffect(hostile, ReturnByDeathMod.WITCH_FRAGRANCE_SPEED_EFFECT, buffAmplifier);
                }
            }
        }
    }

    /**
     * During daytime in the overworld-like dimensions, tries one monster spawn near each player with
     * Witch Fragrance while fewer than 16 hostiles are within 50 blocks.
     */
    private void tickWitchFragranceDaylightSpawns(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
            if (fragrance == null
                || player.method_7325()
                || !player.method_51469().method_8597().comp_642()
                || !player.method_51469().method_8530()
                || player.method_51469().method_8407() == class_1267.field_5801
                || !player.method_51469().method_8450().method_8355(class_1928.field_19390)) {
                continue;
            }

            class_3218 world = player.method_51469();
            class_238 checkBox = new class_238(
                player.method_23317() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23318() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23321() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23317() + WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23318() + WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23321() + WITCH_FRAGRANCE_SPAWN_RADIUS);
            int nearbyHostiles = world.method_18023(class_5575.method_31795(class_1588.class), checkBox,
                entity -> entity.method_5805() && !entity.method_31481()).size();
            // With 16 or more live hostiles in the box, no spawn is tried. The box reaches 50
            // blocks each way on every axis.
            if (nearbyHostiles >= WITCH_FRAGRANCE_DAYLIGHT_LOCAL_HOSTILE_CAP) {
                continue;
            }

            class_2338 spawnPos = findWitchFragranceDaylightSpawnPos(player);
            if (spawnPos != null) {
                spawnWitchFragranceDaylightMonster(world, spawnPos);
            }
        }
    }

    private void spawnWitchFragranceDaylightMonster(class_3218 world, class_2338 pos) {
        class_5483.class_1964 spawnEntry = world.method_23753(pos).comp_349().method_30966()
            .method_31004(class_1311.field_6302)
            .method_34992(world.method_8409()).orElse(null);
        if (spawnEntry == null || spawnEntry.field_9389.method_5891() != class_1311.field_6302) {
            return;
        }

        // Pack size is uniform from field_9388 to field_9387 inclusive. Example: 2 and 4 give 2 +
        // method_43048(3), so 2 to 4. If field_9387 is not above field_9388, the size is exactly
        // field_9388.
        int packSize = spawnEntry.field_9388;
        if (spawnEntry.field_9387 > spawnEntry.field_9388) {
            packSize += world.method_8409().method_43048(spawnEntry.field_9387 - spawnEntry.field_9388 + 1);
        }

        class_1315 entityData = null;
        class_2338.class_2339 mutable = pos.method_25503();
        for (int i = 0; i < packSize; ++i) {
            if (i > 0) {
                // Later members are offset from pos, not from the previous member. Each offset is
                // the difference of two draws in 0..8, giving -8..8 on X and Z, most often near 0.
                // Y stays at pos.
                int x = pos.method_10263() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9);
                int z = pos.method_10260() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9);
                mutable.method_10103(x, pos.method_10264(), z);
            }
            String invalidSpawnReason = getInvalidWitchFragranceDaylightSpawnReason(world, mutable, spawnEntry.field_9389);
            if (invalidSpawnReason != null) {
                // An invalid spot skips that member without a retry, so the pack can end up
                // smaller than packSize.
                continue;
            }
            class_1297 entity = spawnEntry.field_9389.method_5883(world);
            if (!(entity instanceof class_1308 mobEntity)) {
                continue;
            }
            mobEntity.method_5808(mutable.method_10263() + 0.5D, mutable.method_10264(), mutable.method_10260() + 0.5D,
                world.method_8409().method_43057() * 360.0F, 0.0f);
            // Monsters skip the natural spawn check, which would reject them in daylight.
            boolean naturalSpawnAllowed = spawnEntry.field_9389.method_5891() == class_1311.field_6302
                || mobEntity.method_5979(world, class_3730.field_16459);
            if (naturalSpawnAllowed && mobEntity.method_5957(world)) {
                // Each member's result is passed on to the next member's initialization.
                entityData = mobEntity.method_5943(world, world.method_8404(mutable), class_3730.field_16459, entityData, null);
                world.method_30771(mobEntity);
            }
        }
    }

    /**
     * Checks run in order, and the first one that fails gives the reason string; null means the
     * spot passes. Distances are squared, so 24 blocks is 576.
     */
    private String getInvalidWitchFragranceDaylightSpawnReason(class_3218 world, class_2338 pos, class_1299<?> entityType) {
        if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
            return "world_border";
        }
        class_3222 closestPlayer = (class_3222)world.method_18459(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, -1.0D, false);
        if (closestPlayer == null) {
            return "no_closest_player";
        }
        double playerDistanceSq = closestPlayer.method_5649(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D);
        if (playerDistanceSq <= WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED) {
            return "too_close_to_player distanceSq=" + playerDistanceSq;
        }
        if (world.method_43126().method_19769(class_243.method_24953(pos), 24.0D)) {
            return "too_close_to_world_spawn";
        }
        if (!class_1948.method_8660(class_1317.method_6159(entityType), world, pos, entityType)) {
            return "spawn_location_blocked location=" + class_1317.method_6159(entityType);
        }
        // field_6302 types go through canHostileSpawnIgnoringDaylight; other types use the general
        // spawn restriction.
        if (entityType.method_5891() == class_1311.field_6302) {
            if (!canHostileSpawnIgnoringDaylight(entityType, world, pos)) {
                return "hostile_spawn_predicate_failed";
            }
        } else if (!class_1317.method_20638(entityType, world, class_3730.field_16459, pos, world.method_8409())) {
            return "spawn_restriction_failed";
        }
        if (!world.method_18026(entityType.method_17683(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D))) {
            return "space_not_empty";
        }
        return null;
    }

    private boolean canHostileSpawnIgnoringDaylight(class_1299<?> type, class_3218 world, class_2338 pos) {
        return class_1588.method_20681(type, world, class_3730.field_16459, pos, world.method_8409());
    }

    /**
     * Up to 4 tries, each with X and Z offsets uniform in -50..50 and Y taken from the field_13203
     * heightmap. Returns null after 4 rejections, so that pass spawns nothing.
     */
    private class_2338 findWitchFragranceDaylightSpawnPos(class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 playerPos = player.method_24515();
        for (int attempt = 0; attempt < WITCH_FRAGRANCE_DAYLIGHT_SPAWN_ATTEMPTS; attempt++) {
            int x = playerPos.method_10263() + world.method_8409().method_43048(WITCH_FRAGRANCE_SPAWN_RADIUS * 2 + 1)
                - WITCH_FRAGRANCE_SPAWN_RADIUS;
            int z = playerPos.method_10260() + world.method_8409().method_43048(WITCH_FRAGRANCE_SPAWN_RADIUS * 2 + 1)
                - WITCH_FRAGRANCE_SPAWN_RADIUS;
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, y, z);
            if (!isWithinWitchFragranceSpawnRange(player, x + 0.5D, y + 0.5D, z + 0.5D)) {
                continue;
            }
            if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
                continue;
            }
            class_3222 nearestPlayer = (class_3222)world.method_18459(x + 0.5D, y, z + 0.5D, -1.0D, false);
            // The distance is measured to the nearest class_3222, which need not be the given
            // player.
            if (nearestPlayer == null
                || nearestPlayer.method_5649(x + 0.5D, y, z + 0.5D) <= WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED) {
                continue;
            }
            return pos;
        }
        return null;
    }

    /**
     * Whether a daytime hostile spawn at the position is allowed by a nearby Witch Fragrance.
     */
    public boolean shouldAllowWitchFragranceDaylightHostileSpawn(class_5425 world, class_2338 pos) {
        class_3218 serverWorld = world.method_8410();
        return serverWorld.method_8597().comp_642()
            && serverWorld.method_8530()
            && isWithinWitchFragranceSpawnRange(serverWorld, pos);
    }

    public boolean isWithinWitchFragranceSpawnRange(class_5425 world, class_2338 pos) {
        return isWithinWitchFragranceSpawnRange(world.method_8410(), pos);
    }

    /**
     * Only class_3218 worlds are checked; any other world gives false.
     */
    public boolean isWithinWitchFragranceSpawnRange(class_1937 world, class_2338 pos) {
        if (world instanceof class_3218 serverWorld) {
            return isWithinWitchFragranceSpawnRange(serverWorld, pos);
        }
        return false;
    }

    // 判定某个位置是否位于巫蛊香气召怪范围内。
    public boolean isWithinWitchFragranceSpawnRange(class_3218 world, class_2338 pos) {
        // Measure from the block centre so the ±50 test is symmetric around the block.
        double x = pos.method_10263() + 0.5D;
        double y = pos.method_10264() + 0.5D;
        double z = pos.method_10260() + 0.5D;

        for (class_3222 player : world.method_18456()) {
            if (isWithinWitchFragranceSpawnRange(player, x, y, z)) {
                return true;
            }
        }

        return false;
    }

    // 判定某个区块是否处于巫蛊香气召怪范围内。
    public boolean doesChunkIntersectWitchFragranceSpawnRange(class_3218 world, class_1923 chunkPos) {
        return getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos) > 0;
    }

    // 计算某个区块受夜晚巫蛊香气影响的额外刷怪次数（以十分之一为单位）。
    public int getWitchFragranceNightSpawnExtraPassTenths(class_3218 world, class_1923 chunkPos) {
        int layers = getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos);
        if (layers <= 0) {
            return 0;
        }
        // Integer division, so layers 1 to 19 all give 10 (one extra pass), 25 gives 11 and 30
        // gives 12.
        int bonusTenths = Math.max(0, layers / WITCH_FRAGRANCE_NIGHT_SPAWN_MULTIPLIER_STEP - 1);
        return 10 + bonusTenths;
    }

    // 获取与该区块相交的最大香气层数。
    private int getMaxWitchFragranceLayersIntersectingChunk(class_3218 world, class_1923 chunkPos) {
        int minX = chunkPos.method_8326();
        int maxX = chunkPos.method_8327();
        int minZ = chunkPos.method_8328();
        int maxZ = chunkPos.method_8329();
        int maxLayers = 0;

        for (class_3222 player : world.method_18456()) {
            class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
            if (fragrance == null) {
                continue;
            }

            double playerX = player.method_23317();
            double playerZ = player.method_23321();
            // Box test in X and Z only. The ±50 block square around the player is compared with
            // the chunk's min/max bounds, and height is ignored here, unlike the per-position
            // check.
            if (playerX + WITCH_FRAGRANCE_SPAWN_RADIUS < minX || playerX - WITCH_FRAGRANCE_SPAWN_RADIUS > maxX
                    || playerZ + WITCH_FRAGRANCE_SPAWN_RADIUS < minZ || playerZ - WITCH_FRAGRANCE_SPAWN_RADIUS > maxZ) {
                continue;
            }

            // The amplifier is zero-based, so amplifier 0 counts as one layer. The strongest
            // overlapping player wins; layers from different players are not summed.
            maxLayers = Math.max(maxLayers, fragrance.method_5578() + 1);
        }

        return maxLayers;
    }

    // 判定某个玩家的巫蛊香气范围是否覆盖指定坐标。
    private boolean isWithinWitchFragranceSpawnRange(class_3222 player, double x, double y, double z) {
        if (player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT) == null) {
            return false;
        }

        // This is a cube of half-width 50 that includes Y, so a chunk can intersect the range
        // while a given block in it is still out of range vertically.
        return Math.abs(player.method_23317() - x) <= WITCH_FRAGRANCE_SPAWN_RADIUS
                && Math.abs(player.method_23318() - y) <= WITCH_FRAGRANCE_SPAWN_RADIUS
                && Math.abs(player.method_23321() - z) <= WITCH_FRAGRANCE_SPAWN_RADIUS;
    }

    // Apply the effect unless a stronger one, or the same level with more than 40 ticks left, is active.
    private void applyOrRefreshStatusEffect(class_1309 entity, class_1291 effect, int amplifier) {
        class_1293 currentEffect = entity.method_6112(effect);
        if (currentEffect != null && currentEffect.method_5578() > amplifier) {
            return;
        }
        // With a 60 tick duration, the effect is renewed only once 40 or fewer ticks remain.
        // Calling this every tick therefore does not reapply it each time. A weaker active level
        // is always replaced.
        if (currentEffect != null && currentEffect.method_5578() == amplifier && currentEffect.method_5584() > WITCH_FRAGRANCE_EFFECT_REFRESH_TICKS) {
            return;
        }
        entity.method_6092(new class_1293(
                effect,
                WITCH_FRAGRANCE_EFFECT_DURATION_TICKS,
                amplifier,
                false,
                false,
                false
        ));
    }

    private void sanitizeLivingEntityNbt(EntitySnapshot entitySnapshot, class_2487 nbt) {
        // Only living entities carry death and hurt timers and health.
        if (!entitySnapshot.livingEntity) {
            return;
        }

        nbt.method_10575("DeathTime", (short) 0);
        nbt.method_10575("HurtTime", (short) 0);
        // A non-positive saved health is raised to 1 so the entity does not die again immediately
        // on load.
        if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
            nbt.method_10548("Health", 1.0F);
        }
    }

    private void loadEntityChunk(class_3218 world, EntitySnapshot entitySnapshot) {
        loadEntityChunk(world, entitySnapshot.chunkPos);
    }

    private void loadEntityChunk(class_3218 world, class_1923 chunkPos) {
        // Load the chunk so the entity has a loaded chunk to be restored into.
        world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
    }

    private boolean restorePlayer(MinecraftServer server, class_3222 player, WorldContext context, RuntimeSnapshot snapshot,
                                  RollbackOptions options) {
        PlayerSnapshot playerSnapshot = snapshot.getPlayerSnapshot(player);
        if (playerSnapshot == null && options.restoreMissingPlayersFromBase) {
            playerSnapshot = loadBasePlayerDataSnapshot(server, context, player);
        }
        if (playerSnapshot == null) {
            if (options.restoreMissingPlayersFromBase) {
                if (options.restorePlayerData) {
                    resetPlayerToEmptyInitialState(server, player);
                    return true;
                }

                LOGGER.warn("Skipping rollback for player {} because no player snapshot is available", player.method_7334().getName());
                return false;
            }

            LOGGER.warn("Skipping rollback for player {} because no player snapshot is available", player.method_7334().getName());
            return false;
        }

        // A forced target keyed by UUID overrides the snapshot position. The default argument is
        // still built from the snapshot even when an override exists.
        SnapshotPoint point = options.forcedSpawnTargets.getOrDefault(
                player.method_5667(),
                ForcedSpawnTarget.from(playerSnapshot)
        ).toSnapshotPoint();
        // Fall back from the target dimension to the snapshot's dimension, then to the player's
        // current world, so a dimension that is no longer loaded never aborts the rollback.
        class_3218 targetWorld = server.method_3847(worldKey(point.dimension));
        if (targetWorld == null) {
            targetWorld = server.method_3847(playerSnapshot.dimension);
        }
        if (targetWorld == null) {
            targetWorld = player.method_51469();
        }

        closeOpenHandledScreen(player);
        // Work on a copy so sanitizing and loading do not alter the stored snapshot, which may be
        // used again.
        class_2487 playerNbt = playerSnapshot.nbt.method_10553();
        sanitizePlayerNbt(playerNbt);
        // Read these before the NBT load overwrites them, so they can be put back when player data
        // is not restored or runtime state is kept.
        double preservedStress = ((PlayerStressData) player).returnByDeath$getStress();
        double preservedSanity = ((PlayerStressData) player).returnByDeath$getSanity();
        class_1293 preservedMentalBreakdown = player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT);
        if (options.restorePlayerData) {
            player.method_6012();
            player.method_5651(playerNbt);
            // Advancements and stats are restored only together with the NBT, so all three come
            // from the same snapshot.
            restorePlayerAdvancements(server, player, playerSnapshot.advancementsJson);
            restorePlayerStats(server, player, playerSnapshot.statsJson);
        }
        if (!options.restorePlayerData || options.preservePlayerRuntimeState) {
            ((PlayerStressData) player).returnByDeath$setStress(preservedStress);
            ((PlayerStressData) player).returnByDeath$setSanity(preservedSanity);
            restoreMentalBreakdown(player, preservedMentalBreakdown);
        }
        if (options.applyDeathRollbackEffects) {
            ReturnByDeathMod.applyPendingTransferredNegativeEffects(player);
            // Reapply the chained death rollback health penalty after the NBT restore.
            reapplyChainedDeathRollbackHealthPenalty(player);
        }
        // Dismount before teleporting so the player is not pulled back to the vehicle.
        detachPlayerFromVehicle(player);
        teleportPlayerForRollback(player, targetWorld, point);
        if (options.restorePlayerData) {
            // Game mode is taken from the restored NBT and applied after the teleport.
            restorePlayerGameMode(server, player, playerNbt);
        }
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;
        player.method_20803(0);
        resetPlayerDeathVisualState(player);

        // This floor keeps a snapshot taken at zero health from leaving the player dead after
        // restore.
        if (player.method_6032() <= 0.0F) {
            player.method_6033(1.0F);
        }

        player.field_7512.method_34252();
        player.field_7498.method_34252();
        player.method_14217();
        player.method_7355();

        server.method_3760().method_14594(player);
        if (options.restorePlayerData) {
            // The NBT load changed the effect list, so every remaining effect is resent to the
            // client.
            resyncPlayerStatusEffects(player);
        }
        ReturnByDeathMod.resetDeathVisual(player);
        // Follow-up stabilization gets the world actually used, which may differ from the point's
        // dimension after the fallbacks above.
        schedulePlayerRollbackStabilization(player, targetWorld.method_27983(), point);
        return true;
    }

    private void resyncPlayerStatusEffects(class_3222 player) {
        for (class_1293 effect : player.method_6026()) {
            player.field_13987.method_14364(new class_2783(player.method_5628(), effect));
        }
    }

    private void sanitizePlayerNbt(class_2487 nbt) {
        // 复活后不能把旧的死亡动画状态带回来。
        nbt.method_10575("DeathTime", (short) 0);
        nbt.method_10575("HurtTime", (short) 0);
        if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
            nbt.method_10548("Health", 1.0F);
        }
    }

    private void restorePlayerAdvancements(MinecraftServer server, class_3222 player, String advancementsJson) {
        if (advancementsJson == null) {
            return;
        }

        try {
            // This overwrites the player's advancement file on disk, then reloads the tracker from
            // that file. Any failure is only logged and the rest of the rollback continues.
            Path file = server.method_27050(class_5218.field_24180).resolve(player.method_5667() + ".json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, advancementsJson, StandardCharsets.UTF_8);

            class_2985 tracker = player.method_14236();
            tracker.method_12886(server.method_3851());
        } catch (Exception exception) {
            LOGGER.error("Failed to restore advancements for {}", player.method_7334().getName(), exception);
        }
    }

    private void restorePlayerStats(MinecraftServer server, class_3222 player, String statsJson) {
        if (statsJson == null) {
            return;
        }

        try {
            class_3442 statHandler = player.method_14248();
            Object2IntMap<class_3445<?>> statMap = ((StatHandlerAccessor) statHandler).rollbackResurgence$getStatMap();
            // Remember the current keys so stats that are absent from the snapshot JSON can be
            // reset to 0 rather than keeping their value.
            List<class_3445<?>> previousStats = new ArrayList<>(statMap.keySet());
            // Clear before parsing so no value from the current session survives.
            statMap.clear();
            statHandler.method_14906(server.method_3855(), statsJson);
            for (class_3445<?> stat : previousStats) {
                if (!statMap.containsKey(stat)) {
                    statMap.put(stat, 0);
                }
            }
            statHandler.method_14914();
            statHandler.method_14910(player);
        } catch (Exception exception) {
            LOGGER.error("Failed to restore statistics for {}", player.method_7334().getName(), exception);
        }
    }

    // Builds a player snapshot from the base snapshot's playerdata file, if present.
    private PlayerSnapshot loadBasePlayerDataSnapshot(MinecraftServer server, WorldContext context, class_3222 player) {
        // Null when the base snapshot has no playerdata file for this UUID or the file cannot be
        // read.
        Path playerDataPath = context.basePath.resolve("playerdata")
                .resolve(player.method_5667() + ".dat");
        if (!Files.isRegularFile(playerDataPath)) {
            return null;
        }

        try {
            class_2487 playerNbt = class_2507.method_30613(playerDataPath.toFile());
            SnapshotPoint point = readPlayerDataSnapshotPoint(server, playerNbt);
            return new PlayerSnapshot(player.method_5667(), worldKey(point.dimension), point, playerNbt.method_10553());
        } catch (Exception exception) {
            LOGGER.warn("Failed to load base playerdata for {}", player.method_7334().getName(), exception);
            return null;
        }
    }

    // Restores the saved files and runtime playerdata of players that are not online.
    private void restoreOfflinePlayerFiles(MinecraftServer server, WorldContext context, RuntimeSnapshot snapshot) {
        // Online players are excluded from every step because they are restored live. Runtime
        // playerdata is written last, so for the same UUID it overwrites the file copied from the
        // snapshot's playerdata directory.
        Set<UUID> onlinePlayers = getOnlinePlayerUuids(server);
        Path snapshotPath = getSnapshotPath(context, snapshot.slot);
        restoreOfflinePlayerDirectory(snapshotPath, context.worldRoot, "playerdata", onlinePlayers);
        restoreOfflinePlayerDirectory(snapshotPath, context.worldRoot, "advancements", onlinePlayers);
        restoreOfflinePlayerDirectory(snapshotPath, context.worldRoot, "stats", onlinePlayers);
        restoreOfflineRuntimePlayerData(context, snapshot, onlinePlayers);
    }

    private Set<UUID> getOnlinePlayerUuids(MinecraftServer server) {
        Set<UUID> onlinePlayers = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            onlinePlayers.add(player.method_5667());
        }
        return onlinePlayers;
    }

    private Path getSnapshotPath(WorldContext context, SnapshotSlot slot) {
        return slot == SnapshotSlot.BASE ? context.basePath : context.latestPath;
    }

    private void restoreOfflinePlayerDirectory(Path snapshotPath, Path worldRoot,
                                               String directoryName, Set<UUID> onlinePlayers) {
        Path sourceDirectory = snapshotPath.resolve(directoryName);
        Path targetDirectory = worldRoot.resolve(directoryName);

        if (!Files.isDirectory(sourceDirectory)) {
            return;
        }

        try {
            // Delete before copying so an offline player's files that are absent from the snapshot
            // are removed. A failure between the two steps leaves that directory only partly
            // restored.
            deleteOfflinePlayerFiles(targetDirectory, onlinePlayers);
            copyOfflinePlayerFiles(sourceDirectory, targetDirectory, onlinePlayers);
        } catch (Exception exception) {
            LOGGER.error("Failed to restore offline player {} files from rollback snapshot", directoryName, exception);
        }
    }

    private void deleteOfflinePlayerFiles(Path directory, Set<UUID> onlinePlayers) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }

        try (Stream<Path> pathStream = Files.walk(directory)) {
            List<Path> files = pathStream
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path file : files) {
                Optional<UUID> playerUuid = getPlayerUuidFromFileName(file);
                // Files whose names do not start with a UUID are never deleted.
                if (playerUuid.isPresent() && !onlinePlayers.contains(playerUuid.get())) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    private void copyOfflinePlayerFiles(Path sourceDirectory, Path targetDirectory,
                                        Set<UUID> onlinePlayers) throws IOException {
        try (Stream<Path> pathStream = Files.walk(sourceDirectory)) {
            List<Path> files = pathStream
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path sourceFile : files) {
                Optional<UUID> playerUuid = getPlayerUuidFromFileName(sourceFile);
                // Only files named after an offline player's UUID are copied. Subdirectory
                // structure is kept through the relative path.
                if (playerUuid.isEmpty() || onlinePlayers.contains(playerUuid.get())) {
                    continue;
                }

                Path relativePath = sourceDirectory.relativize(sourceFile);
                Path targetFile = targetDirectory.resolve(relativePath);
                Files.createDirectories(targetFile.getParent());
                Files.copy(
                        sourceFile,
                        targetFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES
                );
            }
        }
    }

    private void restoreOfflineRuntimePlayerData(WorldContext context, RuntimeSnapshot snapshot, Set<UUID> onlinePlayers) {
        Path playerDataDirectory = context.worldRoot.resolve("playerdata");
        for (PlayerSnapshot playerSnapshot : snapshot.players.values()) {
            if (onlinePlayers.contains(playerSnapshot.uuid)) {
                // Online players are skipped because their data is restored live by restorePlayer.
                continue;
            }

            try {
                Files.createDirectories(playerDataDirectory);
                class_2487 playerNbt = playerSnapshot.nbt.method_10553();
                sanitizePlayerNbt(playerNbt);
                class_2507.method_30614(playerNbt, playerDataDirectory.resolve(playerSnapshot.uuid + ".dat").toFile());
            } catch (Exception exception) {
                LOGGER.error("Failed to restore offline playerdata for {}", playerSnapshot.uuid, exception);
            }
        }
    }

    private Optional<UUID> getPlayerUuidFromFileName(Path file) {
        String fileName = file.getFileName().toString();
        // 36 is the length of the canonical 8-4-4-4-12 UUID text. Only the prefix is parsed, so
        // "<uuid>.dat", "<uuid>.json" and other files with the same prefix all match.
        if (fileName.length() < 36) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(fileName.substring(0, 36)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private SnapshotPoint readPlayerDataSnapshotPoint(MinecraftServer server, class_2487 playerNbt) {
        // A missing or unparsable dimension falls back to a default key. If that world is not
        // loaded either, the server's default world is used and its key is recorded.
        class_5321<class_1937> dimension = readPlayerDataDimension(playerNbt).orElse(class_1937.field_25179);
        class_3218 world = server.method_3847(dimension);
        if (world == null) {
            world = server.method_30002();
            dimension = world.method_27983();
        }

        // Start from the world spawn so a file without Pos or Rotation still yields a usable
        // point.
        SnapshotPoint fallback = worldSpawnTarget(world).toSnapshotPoint();
        SnapshotPoint point = new SnapshotPoint();
        point.dimension = dimensionId(dimension);
        point.x = fallback.x;
        point.y = fallback.y;
        point.z = fallback.z;
        point.yaw = fallback.yaw;
        point.pitch = fallback.pitch;

        // NBT list type 6 is double and 5 is float. A missing or wrong-typed list reads as empty,
        // which fails the size check.
        class_2499 pos = playerNbt.method_10554("Pos", 6);
        if (pos.size() >= 3) {
            point.x = pos.method_10611(0);
            point.y = pos.method_10611(1);
            point.z = pos.method_10611(2);
        }

        class_2499 rotation = playerNbt.method_10554("Rotation", 5);
        if (rotation.size() >= 2) {
            point.yaw = rotation.method_10604(0);
            point.pitch = rotation.method_10604(1);
        }

        return point;
    }

    private Optional<class_5321<class_1937>> readPlayerDataDimension(class_2487 playerNbt) {
        // Type 8 is an NBT string. An id that does not parse is treated as absent.
        if (!playerNbt.method_10573("Dimension", 8)) {
            return Optional.empty();
        }

        try {
            return Optional.of(worldKey(playerNbt.method_10558("Dimension")));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private void resetPlayerToEmptyInitialState(MinecraftServer server, class_3222 player) {
        ForcedSpawnTarget target = worldSpawnTarget(server.method_30002());
        // Start from the player's own current NBT so fields not cleared below keep their values.
        class_2487 playerNbt = player.method_5647(new class_2487()).method_10553();
        clearPlayerProgressNbt(playerNbt);
        // The spawn target is written into the NBT before loading, and the teleport below then
        // uses the same target.
        writeForcedSpawnTargetToPlayerNbt(playerNbt, target);
        sanitizePlayerNbt(playerNbt);

        closeOpenHandledScreen(player);
        player.method_6012();
        player.method_5651(playerNbt);
        ((PlayerStressData) player).returnByDeath$setStress(0.0D);
        ((PlayerStressData) player).returnByDeath$setSanity(100.0D);
        ReturnByDeathMod.clearMentalBreakdown(player);

        detachPlayerFromVehicle(player);
        teleportPlayerForRollback(player, server.method_30002(), target.toSnapshotPoint());
        restorePlayerGameMode(server, player, playerNbt);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;
        player.method_20803(0);
        resetPlayerDeathVisualState(player);

        if (player.method_6032() <= 0.0F) {
            player.method_6033(1.0F);
        }

        player.field_7512.method_34252();
        player.field_7498.method_34252();
        player.method_14217();
        player.method_7355();

        server.method_3760().method_14594(player);
        ReturnByDeathMod.resetDeathVisual(player);
        schedulePlayerRollbackStabilization(player, server.method_30002().method_27983(), target.toSnapshotPoint());
    }

    private void clearPlayerProgressNbt(class_2487 playerNbt) {
        // Both effect key spellings are removed so that neither one survives the load.
        playerNbt.method_10566("Inventory", new class_2499());
        playerNbt.method_10566("EnderItems", new class_2499());
        playerNbt.method_10551("SelectedItem");
        playerNbt.method_10551("ShoulderEntityLeft");
        playerNbt.method_10551("ShoulderEntityRight");
        playerNbt.method_10551("ActiveEffects");
        playerNbt.method_10551("active_effects");
        playerNbt.method_10569("XpLevel", 0);
        playerNbt.method_10569("XpTotal", 0);
        playerNbt.method_10548("XpP", 0.0F);
        playerNbt.method_10569("Score", 0);
        // Food 20, saturation 5, air 300 and health 20 are the vanilla new-player defaults.
        playerNbt.method_10569("foodLevel", 20);
        playerNbt.method_10548("foodSaturationLevel", 5.0F);
        playerNbt.method_10548("foodExhaustionLevel", 0.0F);
        playerNbt.method_10569("foodTickTimer", 0);
        playerNbt.method_10575("Fire", (short) 0);
        playerNbt.method_10575("Air", (short) 300);
        playerNbt.method_10548("FallDistance", 0.0F);
        playerNbt.method_10548("Health", 20.0F);
        // These custom keys are reset in the NBT as well as at runtime, so reloading the file
        // cannot bring old values back.
        playerNbt.method_10549("stress", 0.0D);
        playerNbt.method_10549("sanity", 100.0D);
        playerNbt.method_10564("language_pressure_cast_times", new long[0]);
    }

    /**
     * Pos holds x, y, z as doubles and Rotation holds yaw then pitch as floats, which is the order
     * readPlayerDataSnapshotPoint reads them in.
     */
    private void writeForcedSpawnTargetToPlayerNbt(class_2487 playerNbt, ForcedSpawnTarget target) {
        class_2499 pos = new class_2499();
        pos.add(class_2489.method_23241(target.position.field_1352));
        pos.add(class_2489.method_23241(target.position.field_1351));
        pos.add(class_2489.method_23241(target.position.field_1350));
        playerNbt.method_10566("Pos", pos);

        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(target.yaw));
        rotation.add(class_2494.method_23244(target.pitch));
        playerNbt.method_10566("Rotation", rotation);
        playerNbt.method_10582("Dimension", dimensionId(target.dimension));
    }

    private void restoreMentalBreakdown(class_3222 player, class_1293 preservedMentalBreakdown) {
        // With no preserved effect, any current breakdown is cleared. Otherwise the preserved one
        // is reapplied with its icon hidden.
        if (preservedMentalBreakdown == null) {
            ReturnByDeathMod.clearMentalBreakdown(player);
            return;
        }

        player.method_6092(ReturnByDeathMod.copyWithHiddenMentalBreakdownIcon(preservedMentalBreakdown));
    }

    /**
     * Input is frozen for 8 ticks, longer than the 5 stabilization passes. The player is
     * stabilized once immediately and then on each of the next 5 ticks.
     */
    private void schedulePlayerRollbackStabilization(class_3222 player, class_5321<class_1937> dimension, SnapshotPoint point) {
        ReturnByDeathMod.freezeInput(player, PLAYER_ROLLBACK_STABILIZATION_TICKS + PLAYER_ROLLBACK_STABILIZATION_INPUT_FREEZE_BUFFER_TICKS);
        PendingPlayerRollbackStabilization stabilization = new PendingPlayerRollbackStabilization(
                dimension,
                player.method_5667(),
                point.copy(),
                PLAYER_ROLLBACK_STABILIZATION_TICKS
        );
        // Replaces any stabilization already pending for this player; the point is copied so later
        // changes to the caller's point cannot move the target.
        this.pendingPlayerRollbackStabilizations.put(player.method_5667(), stabilization);
        this.beginRollbackEntityFreeze(dimension, point);
        stabilizeRolledBackPlayer(player.method_5682(), player, stabilization);
    }

    private void beginRollbackEntityFreeze(class_5321<class_1937> dimension, SnapshotPoint point) {
        // A freeze lasts 20 server ticks from the moment it is begun or refreshed.
        long expiresAtTick = this.serverTicks + ENTITY_ROLLBACK_FREEZE_TICKS;

        for (RollbackEntityFreeze freeze : this.activeRollbackEntityFreezes) {
            // A point within 2 blocks (squared distance 4) of an existing freeze in the same
            // dimension moves and refreshes that freeze instead of adding an overlapping one.
            if (freeze.dimension.equals(dimension) && freeze.squaredDistanceTo(point.x, point.y, point.z) <= 4.0D) {
                freeze.x = point.x;
                freeze.y = point.y;
                freeze.z = point.z;
                freeze.expiresAtTick = expiresAtTick;
                return;
            }
        }

        this.activeRollbackEntityFreezes.add(new RollbackEntityFreeze(dimension, point.x, point.y, point.z, expiresAtTick));
    }

    private void tickRollbackEntityFreezes() {
        if (this.activeRollbackEntityFreezes.isEmpty()) {
            return;
        }

        this.activeRollbackEntityFreezes.removeIf(freeze -> this.serverTicks >= freeze.expiresAtTick);
    }

    /**
     * Players and the corpse entities are never frozen. Entities outside a server world are not
     * frozen either.
     */
    public boolean shouldFreezeEntityForRollback(class_1297 entity) {
        if (this.activeRollbackEntityFreezes.isEmpty()
                || entity instanceof class_3222
                || entity instanceof SubaruCorpseEntity
                || entity instanceof SubaruCorpseHeadEntity) {
            return false;
        }

        if (!(entity.method_37908() instanceof class_3218 serverWorld)) {
            return false;
        }

        class_5321<class_1937> dimension = serverWorld.method_27983();
        double x = entity.method_23317();
        double y = entity.method_23318();
        double z = entity.method_23321();

        for (RollbackEntityFreeze freeze : this.activeRollbackEntityFreezes) {
            // Uses the same >= test as tickRollbackEntityFreezes, so a freeze stops applying on
            // its expiry tick even before the list is pruned.
            if (this.serverTicks >= freeze.expiresAtTick || !freeze.dimension.equals(dimension)) {
                continue;
            }
            // Entities within 32 blocks of a freeze center are held; the squared radius is 1024,
            // so no square root is taken.
            if (freeze.squaredDistanceTo(x, y, z) <= ENTITY_ROLLBACK_FREEZE_RADIUS * ENTITY_ROLLBACK_FREEZE_RADIUS) {
                return true;
            }
        }

        return false;
    }

    private void tickPlayerRollbackStabilizations(MinecraftServer server) {
        // Iterates over a snapshot of the values so entries can be removed or replaced while the
        // pass runs.
        List<PendingPlayerRollbackStabilization> pendingStabilizations = new ArrayList<>(this.pendingPlayerRollbackStabilizations.values());
        for (PendingPlayerRollbackStabilization pendingStabilization : pendingStabilizations) {
            class_3222 player = server.method_3760().method_14602(pendingStabilization.playerUuid);
            if (player == null || pendingStabilization.remainingTicks <= 0) {
                // Two-argument remove drops the entry only if it still maps to this exact object,
                // so a newer stabilization scheduled for the same player during this pass is kept.
                this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
                continue;
            }

            stabilizeRolledBackPlayer(server, player, pendingStabilization);
            // Counts down after each pass. Starting from 5, the entry is removed after its fifth
            // tick pass.
            pendingStabilization.remainingTicks--;
            if (pendingStabilization.remainingTicks <= 0) {
                this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
            }
        }
    }

    private void stabilizeRolledBackPlayer(MinecraftServer server, class_3222 player, PendingPlayerRollbackStabilization stabilization) {
        if (server == null) {
            return;
        }

        class_3218 targetWorld = server.method_3847(stabilization.dimension);
        if (targetWorld == null) {
            return;
        }

        SnapshotPoint point = stabilization.point;
        // The player is detached from any vehicle before moving, so the vehicle cannot carry the
        // player away from the target point.
        this.detachPlayerFromVehicle(player);
        // Same-world moves set the position directly and also send it through the network handler
        // so the client matches the server.
        if (player.method_51469() != targetWorld) {
            teleportPlayerForRollback(player, targetWorld, point);
        } else {
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
        }
        player.method_18799(class_243.field_1353);
        player.field_6007 = true;
        player.field_6017 = 0.0f;
        player.method_20803(0);
        this.resetPlayerDeathVisualState(player);
        ReturnByDeathMod.resetDeathVisual(player);
    }

    private void teleportPlayerForRollback(class_3222 player, class_3218 targetWorld, SnapshotPoint point) {
        // The world check is repeated so that a same-world call goes straight to the vanilla
        // teleport.
        if (player.method_51469() != targetWorld && tryImmersivePortalsRollbackTeleport(player, targetWorld, point)) {
            return;
        }

        player.method_14251(targetWorld, point.x, point.y, point.z, point.yaw, point.pitch);
    }

    private boolean tryImmersivePortalsRollbackTeleport(class_3222 player, class_3218 targetWorld, SnapshotPoint point) {
        if (!FabricLoader.getInstance().isModLoaded(IMMERSIVE_PORTALS_CORE_MOD_ID)) {
            return false;
        }

        Method teleportMethod = resolveImmersivePortalsTeleportEntityMethod();
        if (teleportMethod == null) {
            return false;
        }

        try {
            // Cross-dimension move through Immersive Portals' API, then pin the exact position and rotation.
            teleportMethod.invoke(null, player, targetWorld, new class_243(point.x, point.y, point.z));
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logImmersivePortalsTeleportFailure(exception);
            return false;
        }
    }

    private Method resolveImmersivePortalsTeleportEntityMethod() {
        // The flag is set before the lookup, so a failed lookup is attempted once and the cached
        // null is returned after that.
        if (this.immersivePortalsTeleportMethodResolved) {
            return this.immersivePortalsTeleportEntityMethod;
        }

        this.immersivePortalsTeleportMethodResolved = true;
        try {
            Class<?> portalApiClass = Class.forName(IMMERSIVE_PORTALS_PORTAL_API_CLASS);
            this.immersivePortalsTeleportEntityMethod = portalApiClass.getMethod(
                    "teleportEntity",
                    class_1297.class,
                    class_3218.class,
                    class_243.class
            );
            return this.immersivePortalsTeleportEntityMethod;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logImmersivePortalsTeleportFailure(exception);
            return null;
        }
    }

    private void logImmersivePortalsTeleportFailure(Throwable exception) {
        // Only the first failure is logged for this manager's lifetime; later failures fall back
        // silently.
        if (this.immersivePortalsTeleportFailureLogged) {
            return;
        }

        this.immersivePortalsTeleportFailureLogged = true;
        LOGGER.warn("Immersive Portals seamless rollback teleport is unavailable; falling back to vanilla teleport", exception);
    }

    private int getWitchFragranceAmplifier(class_3222 player) {
        class_1293 effect = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
        return effect == null ? -1 : effect.method_5578();
    }

    private void restoreWitchFragrance(class_3222 player, int preservedAmplifier, boolean addStack) {
        // An absent effect reads as -1, so adding a stack gives amplifier 0; an absent effect
        // without a stack stays at -1 and nothing is reapplied.
        int amplifier = preservedAmplifier + (addStack ? 1 : 0);
        ReturnByDeathMod.clearWitchFragrance(player);
        if (amplifier >= 0) {
            player.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, amplifier, false, false, true));
        }
    }

    /**
     * Loads the game mode from the NBT, then sends the change to the player's own connection and
     * broadcasts it to the whole player list.
     */
    private void restorePlayerGameMode(MinecraftServer server, class_3222 player, class_2487 playerNbt) {
        player.method_32748(playerNbt);
        player.field_13987.method_14364(new class_2668(
                class_2668.field_25648,
                player.field_13974.method_14257().method_8379()
        ));
        server.method_3760().method_14581(new class_2703(
                class_2703.class_5893.field_29137,
                player
        ));
    }

    private WorldContext getOrCreateContext(MinecraftServer server) {
        Path worldRoot = normalizePath(server.method_27050(class_5218.field_24188));
        // Contexts are keyed by the absolute normalized world root, so different spellings of the
        // same path share one context.
        return this.worlds.computeIfAbsent(worldRoot.toString(), k -> new WorldContext(worldRoot));
    }

    private static Path normalizePath(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private void updateStateForSlot(WorldContext context, SnapshotSlot slot, SnapshotPoint point, long timestamp) {
        // The point is stored by reference and its capturedAt is overwritten, so the caller should
        // not reuse it for another slot.
        point.capturedAt = timestamp;
        if (slot == SnapshotSlot.BASE) {
            context.state.hasBaseSnapshot = true;
            context.state.baseTimestamp = timestamp;
            context.state.basePoint = point;
        } else {
            context.state.hasLatestSnapshot = true;
            context.state.latestTimestamp = timestamp;
            context.state.latestPoint = point;
        }
        // The state is persisted after every slot update.
        context.persistState();
    }

    private void copyDirectory(Path source, Path destination, Set<Path> excludedPaths) throws IOException {
        // A missing source fails with NoSuchFileException before anything is created at the
        // destination.
        if (!Files.exists(source)) throw new NoSuchFileException(source.toString());
        try (Stream<Path> pathStream = Files.walk(source)) {
            // The walk is collected into a list before any copying, so files created during the
            // copy are not visited.
            for (Path sourcePath : pathStream.collect(Collectors.toList())) {
                Path absoluteSourcePath = normalizePath(sourcePath);
                // Exclusion is tested on the absolute normalized path. An excluded path covers
                // itself and everything below it, compared by path component.
                if (isExcludedPath(absoluteSourcePath, excludedPaths)) continue;
                Path relative = source.relativize(sourcePath);
                Path destinationPath = destination.resolve(relative);
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(destinationPath);
                } else {
                    Files.createDirectories(destinationPath.getParent());
                    Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private void syncDirectory(Path source, Path destination, Set<Path> excludedPaths) throws IOException {
        if (!Files.exists(source)) throw new NoSuchFileException(source.toString());
        Files.createDirectories(destination);
        Set<Path> sourceRelatives = new HashSet<>();
        try (Stream<Path> pathStream = Files.walk(source)) {
            for (Path sourcePath : pathStream.collect(Collectors.toList())) {
                Path absoluteSourcePath = normalizePath(sourcePath);
                if (isExcludedPath(absoluteSourcePath, excludedPaths)) continue;
                Path relative = source.relativize(sourcePath);
                sourceRelatives.add(relative);
                Path destinationPath = destination.resolve(relative);
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(destinationPath);
                } else {
                    Files.createDirectories(destinationPath.getParent());
                    if (needsCopy(sourcePath, destinationPath)) {
                        Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
        }
        List<Path> stalePaths = new ArrayList<>();
        try (Stream<Path> pathStream = Files.walk(destination)) {
            for (Path destinationPath : pathStream.collect(Collectors.toList())) {
                // The destination root relativizes to an empty path, which is never in
                // sourceRelatives; it is skipped so the root is not deleted.
                if (destinationPath.equals(destination)) continue;
                Path relative = destination.relativize(destinationPath);
                // Anything in the destination with no matching source entry is stale, including
                // copies of paths that are now excluded, since excluded source paths never enter
                // sourceRelatives.
                if (!sourceRelatives.contains(relative)) stalePaths.add(destinationPath);
            }
        }
        // Reverse order puts every child before its parent, so files and subdirectories are
        // deleted before the directory holding them; deleting a non-empty directory would throw.
        stalePaths.sort(Comparator.reverseOrder());
        for (Path stalePath : stalePaths) Files.deleteIfExists(stalePath);
    }

    private boolean needsCopy(Path source, Path destination) throws IOException {
        if (!Files.exists(destination)) return true;
        if (Files.size(source) != Files.size(destination)) return true;
        // Copies keep the source timestamp through COPY_ATTRIBUTES, so an unchanged file matches
        // on size and millisecond time and is skipped on the next sync.
        return Files.getLastModifiedTime(source).toMillis() != Files.getLastModifiedTime(destination).toMillis();
    }

    private boolean isExcludedPath(Path sourcePath, Set<Path> excludedPaths) {
        Path normalized = sourcePath.normalize();
        for (Path excluded : excludedPaths) {
            Path abs = normalizePath(excluded);
            if (normalized.equals(abs) || normalized.startsWith(abs)) return true;
        }
        return false;
    }

    private static void deleteDirectoryRecursively(Path root) {
        try (Stream<Path> pathStream = Files.walk(root)) {
            for (Path path : pathStream.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked; entries deleted before the failure stay deleted.
            throw new RuntimeException("Failed deleting old snapshot", e);
        }
    }

    public void onServerStarted(MinecraftServer server) {
        // Servers that do not support rollback get no context and no current server.
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        this.currentServer = server;
        this.getOrCreateContext(server);
    }

    public void onServerStopping(MinecraftServer server) {
        this.persistContextRuntimeSnapshots(server);
    }

    public void onServerStopped(MinecraftServer server) {
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        Path worldRoot = normalizePath(server.method_27050(class_5218.field_24188));
        // Runtime snapshots are persisted again before the context is dropped, covering a stop
        // that did not pass through onServerStopping.
        this.persistContextRuntimeSnapshots(server);
        this.worlds.remove(worldRoot.toString());
        this.activeRollbackPlayers.clear();
        this.pendingDeathRollbacks.clear();
        this.pendingEntityStabilizations.clear();
        this.pendingCreateContraptionCleanups.clear();
        this.pendingStoppedCreateContraptionStabilizations.clear();
        this.pendingPlayerRollbackStabilizations.clear();
        this.persistentStateReferences.clear();
        this.persistentStateFactories.clear();
        this.lastDeathRollbackTicks.clear();
        this.chainedDeathRollbackHealthPenalties.clear();
        this.pendingPlayerSnapshotSaves.clear();
        this.satellaRollbackStates.clear();
        this.pendingWorldSnapshotSave = null;
        this.lastPostRollbackAutoSaveCompletedTick = 0L;
        this.lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
        // currentServer is cleared only when it is the server that stopped.
        if (this.currentServer == server) {
            this.currentServer = null;
        }
    }

    private void persistContextRuntimeSnapshots(MinecraftServer server) {
        if (server == null || !isRollbackSupportedServer(server)) {
            return;
        }

        Path worldRoot = normalizePath(server.method_27050(class_5218.field_24188));
        WorldContext context = this.worlds.get(worldRoot.toString());
        if (context != null) {
            context.persistRuntimeSnapshots();
        }
    }

    private PersistentStateLocation findPersistentStateLocation(class_18 state) {
        // Falls back to scanning every world's loaded states by identity, then caches the match so
        // later lookups skip the scan.
        PersistentStateLocation cachedLocation = getCachedPersistentStateLocation(state);
        if (cachedLocation != null) {
            return cachedLocation;
        }

        MinecraftServer server = this.currentServer;
        if (server == null || !isRollbackSupportedServer(server)) {
            return null;
        }

        for (class_3218 world : server.method_3738()) {
            class_26 manager = world.method_17983();
            for (Map.Entry<String, class_18> entry : getLoadedPersistentStates(manager).entrySet()) {
                if (entry.getValue() == state) {
                    cachePersistentStateReference(state, world.method_27983(), entry.getKey());
                    return new PersistentStateLocation(world, manager, entry.getKey());
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the state was never cached, there is no usable server, its world is gone,
     * or the manager no longer holds this exact instance. Stale entries are dropped only in the
     * last two cases.
     */
    private PersistentStateLocation getCachedPersistentStateLocation(class_18 state) {
        PersistentStateReference reference;
        synchronized (persistentStateReferences) {
            reference = persistentStateReferences.get(state);
        }
        if (reference == null) {
            return null;
        }

        MinecraftServer server = currentServer;
        if (server == null || !isRollbackSupportedServer(server)) {
            return null;
        }

        class_3218 world = server.method_3847(reference.dimension);
        if (world == null) {
            synchronized (persistentStateReferences) {
                persistentStateReferences.remove(state);
            }
            return null;
        }

        class_26 manager = world.method_17983();
        // Compared by reference: if the manager now holds a different object under the same id,
        // this cached entry describes an older instance and is removed.
        if (getLoadedPersistentStates(manager).get(reference.id) != state) {
            synchronized (persistentStateReferences) {
                persistentStateReferences.remove(state);
            }
            return null;
        }
        return new PersistentStateLocation(world, manager, reference.id);
    }

    /**
     * Linear scan over all worlds, matched by manager reference. Returns null if no world owns the
     * manager.
     */
    private class_3218 findWorldForPersistentStateManager(class_26 manager) {
        MinecraftServer server = currentServer;
        if (server == null || !isRollbackSupportedServer(server)) {
            return null;
        }

        for (class_3218 world : server.method_3738()) {
            if (world.method_17983() == manager) {
                return world;
            }
        }
        return null;
    }

    private void cachePersistentStateReference(class_18 state, class_5321<class_1937> dimension, String id) {
        // Null parts and an empty id are ignored, so only complete references are cached.
        if (state == null || dimension == null || id == null || id.isEmpty()) {
            return;
        }
        synchronized (persistentStateReferences) {
            persistentStateReferences.put(state, new PersistentStateReference(dimension, id));
        }
    }

    private Function<class_2487, ? extends class_18> getPersistentStateFactory(class_26 manager, String id) {
        synchronized (persistentStateFactories) {
            Map<String, Function<class_2487, ? extends class_18>> factories = persistentStateFactories.get(manager);
            return factories == null ? null : factories.get(id);
        }
    }

    private static Map<String, class_18> getLoadedPersistentStates(class_26 manager) {
        return ((PersistentStateManagerAccessor) manager).rollbackResurgence$getLoadedStates();
    }

    /**
     * Returns an empty set if the directory is missing. On a listing error it logs and returns
     * whatever ids were collected, which may be a partial set. Only regular files ending in ".dat"
     * count, so "raids.dat" gives "raids" and "raids.dat.old" is skipped.
     */
    private static Set<String> readPersistentStateFileIds(class_26 manager) {
        File directory = ((PersistentStateManagerAccessor) manager).rollbackResurgence$getDirectory();
        if (directory == null || !directory.isDirectory()) {
            return Set.of();
        }

        Set<String> ids = new HashSet<>();
        try (Stream<Path> pathStream = Files.list(directory.toPath())) {
            pathStream
                .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".dat"))
                .forEach(path -> {
                    String fileName = path.getFileName().toString();
                    ids.add(fileName.substring(0, fileName.length() - ".dat".length()));
                });
        } catch (IOException exception) {
            LOGGER.warn("Failed to list persistent state directory {}", directory, exception);
        }
        return ids;
    }

    private static class_2487 readPersistentStateData(class_26 manager, String id) throws IOException {
        class_2487 wrapper = manager.method_17923(id, class_155.method_16673().method_37912().method_38494());
        return wrapper.method_10562("data").method_10553();
    }

    /**
     * Parent directories are created first so the write does not fail on a fresh save. The payload
     * goes under "data", the same key readPersistentStateData reads.
     */
    private static void writePersistentStateFile(class_26 manager, String id, class_2487 data) throws IOException {
        File file = persistentStateFile(manager, id);
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }

        class_2487 wrapper = new class_2487();
        wrapper.method_10566("data", data.method_10553());
        class_2512.method_48310(wrapper);
        class_2507.method_30614(wrapper, file);
    }

    private static void deletePersistentStateFile(class_26 manager, String id) throws IOException {
        // A file that does not exist is not an error.
        Files.deleteIfExists(persistentStateFile(manager, id).toPath());
    }

    private static File persistentStateFile(class_26 manager, String id) {
        File directory = ((PersistentStateManagerAccessor) manager).rollbackResurgence$getDirectory();
        return new File(directory, id + ".dat");
    }

    /**
     * Checks the registry id against the fixed set first. It then falls back to the class name for
     * contraption types whose ids are not listed.
     */
    static boolean isCreateContraptionEntity(class_1297 entity) {
        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        if (isCreateContraptionEntityId(entityId.toString())) {
            return true;
        }

        String className = entity.getClass().getName();
        return className.startsWith("com.simibubi.create.content.contraptions.")
            && className.endsWith("ContraptionEntity");
    }

    private static boolean isCreateContraptionEntityId(String entityId) {
        return CREATE_CONTRAPTION_ENTITY_IDS.contains(entityId);
    }

    private static boolean isValkyrienEntity(class_1297 entity) {
        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        if (isValkyrienEntityId(entityId.toString())) {
            return true;
        }
        return entity.getClass().getName().startsWith("org.valkyrienskies.");
    }

    private static boolean isValkyrienEntityId(String entityId) {
        // Guards against a null id before the prefix test.
        return entityId != null && entityId.startsWith("valkyrienskies:");
    }

    /**
     * Only states whose class is outside "net.minecraft." are captured, and the "vs_ship_data" id
     * and org.valkyrienskies classes are excluded. A null or empty id, or a null state, is never
     * captured.
     */
    private static boolean shouldCapturePersistentState(String id, class_18 state) {
        if (id == null || id.isEmpty() || state == null) {
            return false;
        }
        if (isValkyrienPersistentState(id, state)) {
            return false;
        }
        return !state.getClass().getName().startsWith("net.minecraft.");
    }

    /**
     * Restoring checks only the id, not the state's class.
     */
    private static boolean shouldRestorePersistentState(String id) {
        return !isValkyrienPersistentStateId(id);
    }

    private static boolean isValkyrienPersistentState(String id, class_18 state) {
        if (isValkyrienPersistentStateId(id)) {
            return true;
        }
        return state.getClass().getName().startsWith("org.valkyrienskies.");
    }

    private static boolean isValkyrienPersistentStateId(String id) {
        return VALKYRIEN_SHIP_DATA_PERSISTENT_STATE_ID.equals(id);
    }

    private static String dimensionId(class_5321<class_1937> dimension) {
        return dimension.method_29177().toString();
    }

    /**
     * This is the inverse of dimensionId, so "minecraft:overworld" round-trips to the same key.
     */
    private static class_5321<class_1937> worldKey(String id) {
        return class_5321.method_29179(class_7924.field_41223, new class_2960(id));
    }

    private static class_2487 writeSnapshotPoint(SnapshotPoint point) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Dimension", point.dimension);
        nbt.method_10549("X", point.x);
        nbt.method_10549("Y", point.y);
        nbt.method_10549("Z", point.z);
        nbt.method_10548("Yaw", point.yaw);
        nbt.method_10548("Pitch", point.pitch);
        nbt.method_10544("CapturedAt", point.capturedAt);
        return nbt;
    }

    /**
     * Reads the same keys writeSnapshotPoint writes, so any rename must change both methods.
     */
    private static SnapshotPoint readSnapshotPoint(class_2487 nbt) {
        SnapshotPoint point = new SnapshotPoint();
        point.dimension = nbt.method_10558("Dimension");
        point.x = nbt.method_10574("X");
        point.y = nbt.method_10574("Y");
        point.z = nbt.method_10574("Z");
        point.yaw = nbt.method_10583("Yaw");
        point.pitch = nbt.method_10583("Pitch");
        point.capturedAt = nbt.method_10537("CapturedAt");
        return point;
    }

    private static class_2487 writeBox(class_238 box) {
        class_2487 nbt = new class_2487();
        nbt.method_10549("MinX", box.field_1323);
        nbt.method_10549("MinY", box.field_1322);
        nbt.method_10549("MinZ", box.field_1321);
        nbt.method_10549("MaxX", box.field_1320);
        nbt.method_10549("MaxY", box.field_1325);
        nbt.method_10549("MaxZ", box.field_1324);
        return nbt;
    }

    /**
     * Key names must match writeBox.
     */
    private static class_238 readBox(class_2487 nbt) {
        return new class_238(
            nbt.method_10574("MinX"),
            nbt.method_10574("MinY"),
            nbt.method_10574("MinZ"),
            nbt.method_10574("MaxX"),
            nbt.method_10574("MaxY"),
            nbt.method_10574("MaxZ")
        );
    }

    /**
     * Returns the smallest box containing both. For example, (0,0,0)-(1,1,1) and (2,-1,0)-(3,0,1)
     * give (0,-1,0)-(3,1,1).
     */
    private static class_238 unionBox(class_238 first, class_238 second) {
        return new class_238(
            Math.min(first.field_1323, second.field_1323),
            Math.min(first.field_1322, second.field_1322),
            Math.min(first.field_1321, second.field_1321),
            Math.max(first.field_1320, second.field_1320),
            Math.max(first.field_1325, second.field_1325),
            Math.max(first.field_1324, second.field_1324)
        );
    }

    private static class_2487 writeVec3d(class_243 vec) {
        class_2487 nbt = new class_2487();
        nbt.method_10549("X", vec.field_1352);
        nbt.method_10549("Y", vec.field_1351);
        nbt.method_10549("Z", vec.field_1350);
        return nbt;
    }

    /**
     * Key names must match writeVec3d.
     */
    private static class_243 readVec3d(class_2487 nbt) {
        return new class_243(
            nbt.method_10574("X"),
            nbt.method_10574("Y"),
            nbt.method_10574("Z")
        );
    }

    /**
     * getMethod finds only public methods, inherited ones included. A missing method throws
     * NoSuchMethodException.
     */
    private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        return target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * Accepts any boxed numeric return. A non-numeric result throws ClassCastException, not a
     * reflective exception.
     */
    private static double invokeDoubleNoArg(Object target, String methodName) throws ReflectiveOperationException {
        return ((Number) invokeNoArg(target, methodName)).doubleValue();
    }

    /**
     * Returns null for a null block entity. Belt entities also get their pending items merged in.
     */
    static class_2487 captureBlockEntityNbt(class_2586 blockEntity) {
        if (blockEntity == null) {
            return null;
        }
        class_2487 nbt = blockEntity.method_38243().method_10553();
        mergeCreateBeltPendingItemsIntoSnapshot(blockEntity, nbt);
        return nbt;
    }

    /**
     * Rewrites only the snapshot's "Inventory"/"Items" list so it shows the belt with its pending
     * inserts and removals already applied. The live inventory is never changed, because the work
     * is done on a new list. "Items" is written only as the last step, so any reflection failure
     * earlier leaves the NBT exactly as captured.
     */
    private static void mergeCreateBeltPendingItemsIntoSnapshot(class_2586 blockEntity, class_2487 blockEntityNbt) {
        if (!CREATE_BELT_BLOCK_ENTITY_CLASS.equals(blockEntity.getClass().getName())) {
            return;
        }
        // Tag type 10 is a compound. Without a compound "Inventory" tag there is nowhere to put
        // the merged list.
        if (!blockEntityNbt.method_10573("Inventory", 10)) {
            return;
        }

        try {
            Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
            if (inventory == null) {
                return;
            }

            Field itemsField = inventory.getClass().getDeclaredField("items");
            Field toInsertField = inventory.getClass().getDeclaredField("toInsert");
            Field toRemoveField = inventory.getClass().getDeclaredField("toRemove");
            Field beltMovementPositiveField = inventory.getClass().getDeclaredField("beltMovementPositive");
            itemsField.setAccessible(true);
            toInsertField.setAccessible(true);
            toRemoveField.setAccessible(true);
            beltMovementPositiveField.setAccessible(true);

            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) itemsField.get(inventory);
            @SuppressWarnings("unchecked")
            List<Object> toInsert = (List<Object>) toInsertField.get(inventory);
            @SuppressWarnings("unchecked")
            Collection<Object> toRemove = (Collection<Object>) toRemoveField.get(inventory);
            // Nothing is pending, so the captured list already matches the live items.
            if ((toInsert == null || toInsert.isEmpty()) && (toRemove == null || toRemove.isEmpty())) {
                return;
            }

            List<Object> snapshotItems = new ArrayList<>(items);
            if (toRemove != null && !toRemove.isEmpty()) {
                // Removal uses the transported items' own equality, and every equal element is
                // removed.
                snapshotItems.removeAll(toRemove);
            }
            if (toInsert != null && !toInsert.isEmpty()) {
                boolean beltMovementPositive = beltMovementPositiveField.getBoolean(inventory);
                for (Object transportedItem : toInsert) {
                    insertCreateBeltSnapshotItem(snapshotItems, transportedItem, beltMovementPositive);
                }
            }

            class_2499 itemsNbt = new class_2499();
            for (Object transportedItem : snapshotItems) {
                class_2487 itemNbt = serializeCreateTransportedItem(transportedItem);
                if (itemNbt != null) {
                    itemsNbt.add(itemNbt);
                }
            }
            blockEntityNbt.method_10562("Inventory").method_10566("Items", itemsNbt);
        } catch (Exception exception) {
            LOGGER.debug("Failed to merge Create belt pending items into snapshot at {}", blockEntity.method_11016(), exception);
        }
    }

    /**
     * Inserts before the first item whose comparison result "greater than newItem" equals
     * beltMovementPositive, or appends if there is none. For example, with positive movement and
     * comparisons of -1, -1, 1, the new item goes to index 2.
     */
    private static void insertCreateBeltSnapshotItem(List<Object> items, Object newItem, boolean beltMovementPositive) {
        int index = 0;
        for (Object item : items) {
            if ((compareCreateTransportedItems(item, newItem) > 0) == beltMovementPositive) {
                break;
            }
            index++;
        }
        items.add(index, newItem);
    }

    /**
     * The method is looked up by the runtime class of otherItem. Any failure counts as 0, which
     * the insert treats as "not greater".
     */
    private static int compareCreateTransportedItems(Object item, Object otherItem) {
        try {
            Method compareToMethod = item.getClass().getMethod("compareTo", otherItem.getClass());
            return ((Number) compareToMethod.invoke(item, otherItem)).intValue();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Serializes fullCopy() when the class has it, and the item itself otherwise. A result that is
     * not a compound, or any exception, returns null, and the caller then drops only that item.
     */
    private static class_2487 serializeCreateTransportedItem(Object transportedItem) {
        try {
            Object itemToSerialize = transportedItem;
            try {
                itemToSerialize = transportedItem.getClass().getMethod("fullCopy").invoke(transportedItem);
            } catch (NoSuchMethodException ignored) {
            }
            Object serialized = itemToSerialize.getClass().getMethod("serializeNBT").invoke(itemToSerialize);
            return serialized instanceof class_2487 nbt ? nbt.method_10553() : null;
        } catch (Exception exception) {
            LOGGER.debug("Failed to serialize Create belt transported item", exception);
            return null;
        }
    }

    /**
     * Players who cannot be found on the server are skipped. The order follows playerUuids.
     */
    private List<class_3222> getPendingRollbackPlayers(MinecraftServer server, PendingRollback pendingRollback) {
        List<class_3222> players = new ArrayList<>();
        for (UUID playerUuid : pendingRollback.playerUuids) {
            class_3222 player = server.method_3760().method_14602(playerUuid);
            if (player != null) {
                players.add(player);
            }
        }
        return players;
    }

    private static class PendingRollback {
        final UUID triggerPlayerUuid;
        final List<UUID> playerUuids;
        final WorldContext context;
        final RuntimeSnapshot snapshot;
        final Map<UUID, Integer> witchFragranceAmplifiers;
        final Set<UUID> deathEffectPlayerUuids;
        final Map<UUID, ForcedSpawnTarget> forcedSpawnTargets;
        boolean satellaFinalRollback;

        private PendingRollback(UUID triggerPlayerUuid,
                                List<UUID> playerUuids,
                                WorldContext context,
                                RuntimeSnapshot snapshot,
                                Map<UUID, Integer> witchFragranceAmplifiers,
                                Set<UUID> deathEffectPlayerUuids) {
            this.triggerPlayerUuid = triggerPlayerUuid;
            this.playerUuids = playerUuids;
            this.context = context;
            this.snapshot = snapshot;
            this.witchFragranceAmplifiers = witchFragranceAmplifiers;
            this.deathEffectPlayerUuids = deathEffectPlayerUuids;
            this.forcedSpawnTargets = new HashMap<>();
            this.satellaFinalRollback = false;
        }

        /**
         * A final rollback clears the forced spawn targets and sets a flag. Once set, later forced
         * targets are ignored, so a final rollback always wins, whatever order decisions arrive
         * in.
         */
        private void applySatellaDecision(UUID playerUuid, SatellaDecision decision) {
            if (decision.finalRollback) {
                satellaFinalRollback = true;
                forcedSpawnTargets.clear();
                return;
            }
            if (decision.forcedSpawnTarget != null && !satellaFinalRollback) {
                forcedSpawnTargets.put(playerUuid, decision.forcedSpawnTarget);
            }
        }
    }

    /**
     * The booleans are positional, so the factory calls below must keep this exact order.
     */
    private record RollbackOptions(
        Map<UUID, ForcedSpawnTarget> forcedSpawnTargets,
        boolean preservePlayerRuntimeState,
        boolean applyDeathRollbackEffects,
        boolean playReloadSound,
        boolean restoreMissingPlayersFromBase,
        boolean restoreOfflinePlayerFiles,
        boolean restoreWorldData,
        boolean restoreBlockData,
        boolean restoreEntityData,
        boolean restorePlayerData
    ) {
        private static RollbackOptions normal() {
            return normal(Map.of());
        }

        private static RollbackOptions normal(Map<UUID, ForcedSpawnTarget> forcedSpawnTargets) {
            // Restores everything, except players missing from the current world are not restored
            // from the base slot.
            return new RollbackOptions(forcedSpawnTargets, true, true, true, false, true, true, true, true, true);
        }

        private static RollbackOptions deathRollback(Map<UUID, ForcedSpawnTarget> forcedSpawnTargets) {
            return new RollbackOptions(forcedSpawnTargets, true, true, true, false, true,
                ReturnByDeathServerConfig.shouldRestoreWorldOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestoreBlocksOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestoreEntitiesOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestorePlayerDataOnDeathRollback());
        }

        /**
         * Has no forced targets, does not preserve runtime state, applies no death effects and
         * plays no sound. It restores missing players from the base slot but skips offline player
         * files. The world, block, entity and player-data flags follow the same config as
         * deathRollback.
         */
        private static RollbackOptions satellaFinal() {
            return new RollbackOptions(Map.of(), false, false, false, true, false,
                ReturnByDeathServerConfig.shouldRestoreWorldOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestoreBlocksOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestoreEntitiesOnDeathRollback(),
                ReturnByDeathServerConfig.shouldRestorePlayerDataOnDeathRollback());
        }
    }

	private static class ForcedSpawnTarget {
		final class_5321<class_1937> dimension;
		final class_243 position;
		final float yaw;
		final float pitch;
		final int chunkX;
		final int chunkZ;

		private ForcedSpawnTarget(class_5321<class_1937> dimension, class_243 position, float yaw, float pitch, class_1923 chunkPos) {
			this.dimension = dimension;
			this.position = position;
			this.yaw = yaw;
			this.pitch = pitch;
			this.chunkX = chunkPos.field_9181;
			this.chunkZ = chunkPos.field_9180;
		}

		/**
		 * The chunk comes from the block position that contains the stored coordinates. For
		 * example, x = -0.5 gives block x -1, which is in chunk x -1, not chunk 0.
		 */
		static ForcedSpawnTarget from(PlayerSnapshot playerSnapshot) {
			return new ForcedSpawnTarget(playerSnapshot.dimension, new class_243(playerSnapshot.point.x, playerSnapshot.point.y, playerSnapshot.point.z), playerSnapshot.point.yaw, playerSnapshot.point.pitch, new class_1923(class_2338.method_49637(playerSnapshot.point.x, playerSnapshot.point.y, playerSnapshot.point.z)));
		}

		/**
		 * capturedAt stays 0 because this target does not keep a capture time.
		 */
		SnapshotPoint toSnapshotPoint() {
			SnapshotPoint point = new SnapshotPoint();
			point.dimension = dimensionId(this.dimension);
			point.x = this.position.field_1352;
			point.y = this.position.field_1351;
			point.z = this.position.field_1350;
			point.yaw = this.yaw;
			point.pitch = this.pitch;
			return point;
		}
	}

	private static class PlayerSnapshot {
		final UUID uuid;
		final class_5321<class_1937> dimension;
		final SnapshotPoint point;
		final class_2487 nbt;
		final String advancementsJson;
		final String statsJson;

		private PlayerSnapshot(UUID uuid, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 nbt) {
			this(uuid, dimension, point, nbt, null, null);
		}

		private PlayerSnapshot(UUID uuid, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 nbt, String advancementsJson, String statsJson) {
			this.uuid = uuid;
			this.dimension = dimension;
			this.point = point;
			this.nbt = nbt;
			this.advancementsJson = advancementsJson;
			this.statsJson = statsJson;
		}

		/**
		 * Position, rotation and dimension come from the live player. capturedAt stays 0 because
		 * SnapshotPoint.of never sets it.
		 */
		static PlayerSnapshot capture(class_3222 player) {
			return new PlayerSnapshot(player.method_5667(), player.method_51469().method_27983(), SnapshotPoint.of(player), player.method_5647(new class_2487()).method_10553(), captureAdvancementsJson(player), captureStatsJson(player));
		}

		/**
		 * Returns null when there is no server, no file or any failure. A failed capture then
		 * never aborts the whole player snapshot. The JSON is read from the advancements file on
		 * disk, named by the player's UUID.
		 */
		private static String captureAdvancementsJson(class_3222 player) {
			MinecraftServer server = player.method_5682();
			if (server == null) {
				return null;
			}
			try {
				player.method_14236().method_12890();
				Path file = server.method_27050(class_5218.field_24180).resolve(player.method_5667() + ".json");
				return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
			} catch (Exception exception) {
				LOGGER.warn("Failed to capture advancements for {}", player.method_7334().getName(), exception);
				return null;
			}
		}

		/**
		 * Any failure is logged and turned into null, so it cannot stop the snapshot.
		 */
		private static String captureStatsJson(class_3222 player) {
			try {
				return ((ServerStatHandlerAccessor) player.method_14248()).rollbackResurgence$asString();
			} catch (Exception exception) {
				LOGGER.warn("Failed to capture statistics for {}", player.method_7334().getName(), exception);
				return null;
			}
		}

		/**
		 * The point is duplicated so changes to this copy's point do not reach the original. The
		 * JSON strings are immutable and are shared.
		 */
		PlayerSnapshot copy() {
			return new PlayerSnapshot(this.uuid, this.dimension, this.point.copy(), this.nbt.method_10553(), this.advancementsJson, this.statsJson);
		}

		class_2487 toNbt() {
			class_2487 compound = new class_2487();
			compound.method_25927("Uuid", this.uuid);
			compound.method_10582("Dimension", dimensionId(this.dimension));
			compound.method_10566("Point", writeSnapshotPoint(this.point));
			compound.method_10566("Player", this.nbt.method_10553());
			// Null JSON is left out entirely. fromNbt only reads these keys when they are string
			// tags, so absent values come back as null.
			if (this.advancementsJson != null) {
				compound.method_10582("Advancements", this.advancementsJson);
			}
			if (this.statsJson != null) {
				compound.method_10582("Stats", this.statsJson);
			}
			return compound;
		}

		static PlayerSnapshot fromNbt(class_2487 nbt) {
			SnapshotPoint point = readSnapshotPoint(nbt.method_10562("Point"));
			String advancementsJson = nbt.method_10573("Advancements", 8) ? nbt.method_10558("Advancements") : null;
			String statsJson = nbt.method_10573("Stats", 8) ? nbt.method_10558("Stats") : null;
			return new PlayerSnapshot(nbt.method_25926("Uuid"), worldKey(nbt.method_10558("Dimension")), point, nbt.method_10562("Player").method_10553(), advancementsJson, statsJson);
		}
	}

	private static class RuntimeSnapshot {
		final SnapshotSlot slot;
		final long capturedAt;
		final class_5321<class_1937> dimension;
		final SnapshotPoint point;
		final class_2487 playerNbt;
		final Map<UUID, PlayerSnapshot> players;
		final Map<class_5321<class_1937>, DimensionSnapshot> dimensions;
		ServerStateSnapshot serverState;
		boolean restoring;
		boolean dirty;

		/**
		 * players must exist before putPlayerSnapshot runs. The LinkedHashMap keeps insertion
		 * order for saving. capturedAt is wall-clock milliseconds, not a game tick.
		 */
		private RuntimeSnapshot(SnapshotSlot slot, class_3222 player) {
			this.slot = slot;
			this.capturedAt = System.currentTimeMillis();
			this.dimension = player.method_51469().method_27983();
			this.point = SnapshotPoint.of(player);
			this.playerNbt = player.method_5647(new class_2487()).method_10553();
			this.players = new LinkedHashMap<>();
			this.putPlayerSnapshot(player);
			this.dimensions = new HashMap<>();
			this.dirty = false;
		}

		/**
		 * The given maps are kept as they are, not copied, and become this snapshot's own state.
		 */
		private RuntimeSnapshot(SnapshotSlot slot, long capturedAt, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 playerNbt, Map<UUID, PlayerSnapshot> players, Map<class_5321<class_1937>, DimensionSnapshot> dimensions) {
			this.slot = slot;
			this.capturedAt = capturedAt;
			this.dimension = dimension;
			this.point = point;
			this.playerNbt = playerNbt;
			this.players = players;
			this.dimensions = dimensions;
			this.dirty = false;
		}

		static RuntimeSnapshot capture(class_3222 player, SnapshotSlot slot, RuntimeSnapshot inheritedSnapshot) {
			// The triggering player is captured fresh here, then replaced by the inherited copy if
			// that snapshot already held one. The loop over online players below captures everyone
			// online again, so inherited entries last only for players who are offline.
			RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, player);
			// Inheriting keeps players who are offline now, so they still have a state to roll
			// back to. Each entry is copied through PlayerSnapshot.copy, which gives it its own
			// SnapshotPoint, so later edits do not reach the older snapshot.
			if (inheritedSnapshot != null) {
				snapshot.inheritPlayerSnapshots(inheritedSnapshot);
			}
			MinecraftServer server = player.method_5682();
			if (server != null) {
				for (class_3222 serverPlayer : server.method_3760().method_14571()) {
					snapshot.putPlayerSnapshot(serverPlayer);
				}
				for (class_3218 serverWorld : server.method_3738()) {
					snapshot.getOrCreateDimension(serverWorld).captureWorldState(serverWorld);
				}
				snapshot.serverState = ServerStateSnapshot.capture(server);
			}
			// Block entities and entities are captured only near each online player, using the
			// player's chunk with 8 and a 128.0 entity range. Anything farther away is absent from
			// this snapshot. Without a server, only the capturing player's surroundings are taken.
			if (server != null) {
				for (class_3222 serverPlayer : server.method_3760().method_14571()) {
					class_3218 world = serverPlayer.method_51469();
					DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
					dimensionSnapshot.captureBlockEntities(world, new class_1923(serverPlayer.method_24515()), BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS);
					dimensionSnapshot.captureEntities(world, serverPlayer, ENTITY_SNAPSHOT_RADIUS);
				}
			} else {
				class_3218 world = player.method_51469();
				DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
				dimensionSnapshot.captureBlockEntities(world, new class_1923(player.method_24515()), BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS);
				dimensionSnapshot.captureEntities(world, player, ENTITY_SNAPSHOT_RADIUS);
			}
			return snapshot;
		}

		private void inheritPlayerSnapshots(RuntimeSnapshot inheritedSnapshot) {
			for (PlayerSnapshot playerSnapshot : inheritedSnapshot.players.values()) {
				this.players.put(playerSnapshot.uuid, playerSnapshot.copy());
			}
		}

		private void putPlayerSnapshot(class_3222 player) {
			this.players.put(player.method_5667(), PlayerSnapshot.capture(player));
		}

		void recordPlayer(class_3222 player) {
			this.putPlayerSnapshot(player);
			this.dirty = true;
		}

		/**
		 * Returns true only when a new entry was added. An existing entry is never overwritten
		 * here.
		 */
		boolean recordPlayerIfAbsent(class_3222 player) {
			if (this.players.containsKey(player.method_5667())) {
				return false;
			}
			this.putPlayerSnapshot(player);
			this.dirty = true;
			return true;
		}

		PlayerSnapshot getPlayerSnapshot(class_3222 player) {
			PlayerSnapshot playerSnapshot = this.players.get(player.method_5667());
			if (playerSnapshot != null) {
				return playerSnapshot;
			}
			// A snapshot with no player entries has only the single top-level player state, so
			// that state is handed to whoever asks. It shares this snapshot's point object. Once
			// any entry exists, a player who is not listed gets null.
			if (this.players.isEmpty()) {
				return new PlayerSnapshot(player.method_5667(), this.dimension, this.point, this.playerNbt.method_10553());
			}
			return null;
		}

		/**
		 * The snapshot is marked dirty only when the dimension reports that something new was
		 * recorded.
		 */
		void recordBlockBeforeChange(class_3218 world, class_2338 pos) {
			if (this.getOrCreateDimension(world).recordBlockBeforeChange(world, pos)) {
				this.dirty = true;
			}
		}

		void recordBlocksBeforeChange(class_3218 world, Iterable<class_2338> positions) {
			DimensionSnapshot dimensionSnapshot = this.getOrCreateDimension(world);
			boolean changed = false;
			for (class_2338 pos : positions) {
				// The |= operator is deliberate. A short-circuit || would skip recording every
				// position after the first change.
				changed |= dimensionSnapshot.recordBlockBeforeChange(world, pos);
			}
			if (changed) {
				this.dirty = true;
			}
		}

		void recordBlockEntityBeforeNbtChange(class_3218 world, class_2586 blockEntity) {
			if (this.getOrCreateDimension(world).recordBlockEntityBeforeNbtChange(blockEntity)) {
				this.dirty = true;
			}
		}

		void recordEntityBeforeNbtChange(class_3218 world, class_1297 entity) {
			if (this.getOrCreateDimension(world).recordEntityBeforeNbtChange(entity)) {
				this.dirty = true;
			}
		}

		void recordEntitySpawned(class_3218 world, class_1297 entity) {
			if (this.getOrCreateDimension(world).recordEntitySpawned(entity)) {
				this.dirty = true;
			}
		}

		void recordPersistentStateBeforeChange(class_3218 world, class_26 manager, String id, class_18 state) {
			if (this.getOrCreateDimension(world).recordPersistentStateBeforeChange(manager, id, state)) {
				this.dirty = true;
			}
		}

		void clearChangeLog() {
			for (DimensionSnapshot dimensionSnapshot : this.dimensions.values()) {
				dimensionSnapshot.changedBlocks.clear();
				dimensionSnapshot.changedBlockEntities.clear();
				dimensionSnapshot.changedEntities.clear();
				dimensionSnapshot.spawnedEntities.clear();
				dimensionSnapshot.changedPersistentStates.clear();
			}
			// Marked dirty even when nothing was cleared, so the emptied change log is still
			// written out.
			this.dirty = true;
		}

		class_2487 toNbt() {
			class_2487 nbt = new class_2487();
			// Keep this in step with fromNbt. Players and dimensions go out as lists, and
			// ServerState is written only when it was captured.
			nbt.method_10569("Version", RUNTIME_SNAPSHOT_VERSION);
			nbt.method_10582("Slot", this.slot.name());
			nbt.method_10544("CapturedAt", this.capturedAt);
			nbt.method_10582("Dimension", dimensionId(this.dimension));
			nbt.method_10566("Point", writeSnapshotPoint(this.point));
			nbt.method_10566("Player", this.playerNbt.method_10553());
			class_2499 playersNbt = new class_2499();
			for (PlayerSnapshot playerSnapshot : this.players.values()) {
				playersNbt.add(playerSnapshot.toNbt());
			}
			nbt.method_10566("Players", playersNbt);
			class_2499 dimensionsNbt = new class_2499();
			for (DimensionSnapshot dimensionSnapshot : this.dimensions.values()) {
				dimensionsNbt.add(dimensionSnapshot.toNbt());
			}
			nbt.method_10566("Dimensions", dimensionsNbt);
			if (this.serverState != null) {
				nbt.method_10566("ServerState", this.serverState.toNbt());
			}
			return nbt;
		}

		/**
		 * Tag type 8 is an NBT string and 10 is a compound. An unknown slot name makes valueOf
		 * throw IllegalArgumentException, which falls back to the caller's slot. The Version value
		 * is written but never read here.
		 */
		static RuntimeSnapshot fromNbt(class_2487 nbt, SnapshotSlot fallbackSlot) {
			SnapshotSlot slot = fallbackSlot;
			try {
				if (nbt.method_10573("Slot", 8)) {
					slot = SnapshotSlot.valueOf(nbt.method_10558("Slot"));
				}
			} catch (IllegalArgumentException ignored) {
				slot = fallbackSlot;
			}
			Map<class_5321<class_1937>, DimensionSnapshot> dimensions = new HashMap<>();
			// If a dimension or player appears twice in the list, the later entry replaces the
			// earlier one.
			class_2499 dimensionsNbt = nbt.method_10554("Dimensions", 10);
			for (int i = 0; i < dimensionsNbt.size(); i++) {
				DimensionSnapshot dimensionSnapshot = DimensionSnapshot.fromNbt(dimensionsNbt.method_10602(i));
				dimensions.put(dimensionSnapshot.dimension, dimensionSnapshot);
			}
			Map<UUID, PlayerSnapshot> players = new LinkedHashMap<>();
			class_2499 playersNbt = nbt.method_10554("Players", 10);
			for (int i = 0; i < playersNbt.size(); i++) {
				PlayerSnapshot playerSnapshot = PlayerSnapshot.fromNbt(playersNbt.method_10602(i));
				players.put(playerSnapshot.uuid, playerSnapshot);
			}
			RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, nbt.method_10537("CapturedAt"), worldKey(nbt.method_10558("Dimension")), readSnapshotPoint(nbt.method_10562("Point")), nbt.method_10562("Player").method_10553(), players, dimensions);
			if (nbt.method_10573("ServerState", 10)) {
				snapshot.serverState = ServerStateSnapshot.fromNbt(nbt.method_10562("ServerState"));
			}
			return snapshot;
		}

		private DimensionSnapshot getOrCreateDimension(class_3218 world) {
			// A dimension entry is created the first time any capture or record touches that
			// world.
			return this.dimensions.computeIfAbsent(world.method_27983(), DimensionSnapshot::new);
		}
	}

    /*
     * Per-dimension snapshot holder: records changed blocks, block entities, entities,
     * persistent states and Valkyrien ship data, and converts that state to and from NBT.
     */
    private static class DimensionSnapshot {
        final class_5321<class_1937> dimension;
        final Map<class_2338, BlockSnapshot> changedBlocks = new LinkedHashMap<>();
        final Map<class_2338, BlockEntitySnapshot> blockEntities = new LinkedHashMap<>();
        final Map<class_2338, BlockEntitySnapshot> changedBlockEntities = new LinkedHashMap<>();
        final List<EntitySnapshot> entities = new ArrayList<>();
        final Set<UUID> entityUuids = new HashSet<>();
        final Map<UUID, EntitySnapshot> changedEntities = new LinkedHashMap<>();
        final Map<UUID, EntitySnapshot> spawnedEntities = new LinkedHashMap<>();
        final Set<String> persistentStateIds = new HashSet<>();
        final Map<String, PersistentStateSnapshot> persistentStates = new LinkedHashMap<>();
        final Map<String, PersistentStateSnapshot> changedPersistentStates = new LinkedHashMap<>();
        final Map<Long, ValkyrienShipSnapshot> valkyrienShips = new LinkedHashMap<>();
        WorldStateSnapshot worldState;
        class_238 entityBox;
        boolean persistentStateBaselineCaptured = false;

        private DimensionSnapshot(class_5321<class_1937> dimension) {
            this.dimension = dimension;
        }

        /**
         * Only the first call per position stores anything, so the map keeps the block as it was
         * before its earliest change. Returns true only when a new entry was added.
         */
        boolean recordBlockBeforeChange(class_3218 world, class_2338 pos) {
            // The key is taken from method_10062 rather than the caller's pos, so the map doesn't
            // share the object the caller passed in.
            class_2338 immutablePos = pos.method_10062();
            if (changedBlocks.containsKey(immutablePos)) {
                return false;
            }
            changedBlocks.put(immutablePos, BlockSnapshot.capture(world, immutablePos));
            return true;
        }

        /**
         * Only the first call per position is kept, so the block entity's NBT is the state before
         * its first edit. Later edits at the same position return false.
         */
        boolean recordBlockEntityBeforeNbtChange(class_2586 blockEntity) {
            class_2338 pos = blockEntity.method_11016().method_10062();
            if (changedBlockEntities.containsKey(pos)) {
                return false;
            }
            changedBlockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
            return true;
        }

        /**
         * Entities already in the baseline list need no extra record, because their full state is
         * stored there. Entities marked as spawned only get their marker refreshed. All others
         * keep their first pre-change snapshot. Returns true only when something was recorded.
         */
        boolean recordEntityBeforeNbtChange(class_1297 entity) {
            UUID uuid = entity.method_5667();
            if (entityUuids.contains(uuid)) {
                return false;
            }
            if (spawnedEntities.containsKey(uuid)) {
                return refreshSpawnedEntitySnapshot(entity);
            }
            if (changedEntities.containsKey(uuid)) {
                return false;
            }
            EntitySnapshot entitySnapshot = EntitySnapshot.capture(entity);
            // A failed capture leaves no entry, so a later change to the same entity can try
            // again.
            if (entitySnapshot == null) {
                return false;
            }
            changedEntities.put(uuid, entitySnapshot);
            return true;
        }

        /**
         * Re-captures the marker only when the entity is now in a different chunk than the stored
         * marker. Staying in the same chunk returns false.
         */
        private boolean refreshSpawnedEntitySnapshot(class_1297 entity) {
            UUID uuid = entity.method_5667();
            EntitySnapshot currentSnapshot = spawnedEntities.get(uuid);
            class_1923 currentChunkPos = new class_1923(entity.method_24515());
            if (currentSnapshot != null && currentSnapshot.chunkPos.equals(currentChunkPos)) {
                return false;
            }

            // The spawned entity moved to another chunk; re-record its marker there.
            EntitySnapshot entitySnapshot = EntitySnapshot.captureSpawnedMarker(entity);
            if (entitySnapshot == null) {
                return false;
            }
            spawnedEntities.put(uuid, entitySnapshot);
            return true;
        }

        /**
         * Skips entities that are in the baseline or already marked. A repeated spawn event for
         * one UUID therefore keeps the first marker.
         */
        boolean recordEntitySpawned(class_1297 entity) {
            UUID uuid = entity.method_5667();
            if (entityUuids.contains(uuid)) {
                return false;
            }
            if (spawnedEntities.containsKey(uuid)) {
                return false;
            }
            EntitySnapshot entitySnapshot = EntitySnapshot.captureSpawnedMarker(entity);
            if (entitySnapshot == null) {
                return false;
            }
            spawnedEntities.put(uuid, entitySnapshot);
            return true;
        }

        /**
         * Runs the world-state, persistent-state and Valkyrien ship captures together, in that
         * order, for one dimension.
         */
        void captureWorldState(class_3218 world) {
            worldState = WorldStateSnapshot.capture(world);
            capturePersistentStates(world);
            captureValkyrienShips(world, this);
        }

        void capturePersistentStates(class_3218 world) {
            class_26 manager = world.method_17983();
            // The flag is set before any ids are read. From here on, an id missing from
            // persistentStateIds is treated as absent at baseline.
            persistentStateBaselineCaptured = true;
            // Ids from files and ids of loaded states are both kept, even when
            // shouldCapturePersistentState declines to snapshot them. This stops
            // recordPersistentStateBeforeChange from marking such a state absent.
            persistentStateIds.addAll(readPersistentStateFileIds(manager));
            for (Map.Entry<String, class_18> entry : getLoadedPersistentStates(manager).entrySet()) {
                String id = entry.getKey();
                class_18 state = entry.getValue();
                // Null or empty ids are neither listed nor captured.
                if (id == null || id.isEmpty()) {
                    continue;
                }
                persistentStateIds.add(id);
                if (shouldCapturePersistentState(id, state)) {
                    PersistentStateSnapshot snapshot = PersistentStateSnapshot.capture(id, state);
                    if (snapshot != null) {
                        persistentStates.put(id, snapshot);
                    }
                }
            }
        }

        /**
         * Only the first change per id is kept, and only for ids that shouldCapturePersistentState
         * accepts. Returns false when nothing could be stored.
         */
        boolean recordPersistentStateBeforeChange(class_26 manager, String id, class_18 state) {
            if (changedPersistentStates.containsKey(id)) {
                return false;
            }
            if (!shouldCapturePersistentState(id, state)) {
                return false;
            }
            PersistentStateSnapshot capturedSnapshot = persistentStates.get(id);
            // Prefer the baseline copy, then "absent" for ids unknown at baseline, then the file, then the live state.
            if (capturedSnapshot != null) {
                // The baseline entry is copied, so the baseline map and the changed map never hold
                // the same instance.
                changedPersistentStates.put(id, capturedSnapshot.copy());
                return true;
            }
            // With a baseline taken, an id it never saw did not exist then, so the state is
            // recorded as absent. Without a baseline, the code falls through to the file snapshot
            // and then the live state.
            if (persistentStateBaselineCaptured && !persistentStateIds.contains(id)) {
                changedPersistentStates.put(id, PersistentStateSnapshot.absent(id));
                return true;
            }
            PersistentStateSnapshot fileSnapshot = PersistentStateSnapshot.captureFile(id, manager);
            if (fileSnapshot != null) {
                changedPersistentStates.put(id, fileSnapshot);
                return true;
            }
            PersistentStateSnapshot currentSnapshot = PersistentStateSnapshot.capture(id, state);
            if (currentSnapshot != null) {
                changedPersistentStates.put(id, currentSnapshot);
                return true;
            }
            return false;
        }

        /**
         * Scans a square of (2 * radius + 1)^2 chunks around center; a radius of 2 gives 25
         * chunks. Shipyard chunks, chunks failing method_12123, and null chunks are skipped.
         */
        void captureBlockEntities(class_3218 world, class_1923 center, int radius) {
            for (int chunkX = center.field_9181 - radius; chunkX <= center.field_9181 + radius; chunkX++) {
                for (int chunkZ = center.field_9180 - radius; chunkZ <= center.field_9180 + radius; chunkZ++) {
                    if (isValkyrienShipyardChunk(world, chunkX, chunkZ)) {
                        continue;
                    }
                    if (!world.method_14178().method_12123(chunkX, chunkZ)) {
                        continue;
                    }
                    class_2818 chunk = world.method_14178().method_21730(chunkX, chunkZ);
                    if (chunk == null) {
                        continue;
                    }
                    for (class_2586 blockEntity : chunk.method_12214().values()) {
                        class_2338 pos = blockEntity.method_11016().method_10062();
                        if (isValkyrienShipyardBlock(world, pos)) {
                            continue;
                        }
                        // Unlike the changed-* maps, a repeated capture at the same position
                        // overwrites the earlier entry.
                        blockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
                    }
                }
            }
        }

        void captureEntities(class_3218 world, class_3222 player, double radius) {
            // The box spans radius blocks in every direction from the player's position.
            class_238 captureBox = class_238.method_29968(player.method_19538()).method_1014(radius);
            // Repeated captures widen entityBox to the union of all capture boxes, so it covers
            // every area captured so far.
            entityBox = entityBox == null ? captureBox : unionBox(entityBox, captureBox);

            List<class_1297> capturedEntities = world.method_18023(
                    class_5575.method_31795(class_1297.class),
                    captureBox,
                    entity -> !(entity instanceof class_3222) && entity.method_31746()
            );
            for (class_1297 entity : capturedEntities) {
                addEntitySnapshotIfAbsent(entity);
            }
            // Create contraptions are also checked against the box through their own bounds, so
            // one can be captured when the box query alone did not return it.
            captureLoadedCreateContraptionsIntersectingBox(world, captureBox);
        }

        private void captureLoadedCreateContraptionsIntersectingBox(class_3218 world, class_238 captureBox) {
            List<class_238> boxes = List.of(captureBox);
            for (class_1297 entity : world.method_27909()) {
                // Entities that are removed or that fail method_31746 are skipped, matching the
                // filter used in captureEntities.
                if (entity instanceof class_3222 || entity.method_31481() || !entity.method_31746()) {
                    continue;
                }
                if (!isCreateContraptionEntity(entity)
                        || entityUuids.contains(entity.method_5667())
                        || !createContraptionIntersectsBoxes(entity, boxes)) {
                    continue;
                }
                addEntitySnapshotIfAbsent(entity);
            }
        }

        /**
         * The UUID is added only after a snapshot succeeds. A failed capture is not marked as
         * taken and can be retried.
         */
        private void addEntitySnapshotIfAbsent(class_1297 entity) {
            if (entityUuids.contains(entity.method_5667())) {
                return;
            }
            EntitySnapshot entitySnapshot = EntitySnapshot.capture(entity);
            if (entitySnapshot == null) {
                return;
            }
            entities.add(entitySnapshot);
            entityUuids.add(entity.method_5667());
        }

        boolean hasBlockRestoreTargets() {
            return !changedBlocks.isEmpty() || !changedBlockEntities.isEmpty();
        }

        /**
         * One box per chunk that holds a changed block or block entity; the set drops duplicate
         * chunks. Each box covers the chunk widened by 128 blocks on each horizontal side, over
         * the full world height. For a chunk spanning x 0 to 15, the box runs from x -128 to 144.
         * Boxes of nearby chunks may overlap.
         */
        List<class_238> getCreateContraptionCleanupBoxes(class_3218 world) {
            Set<class_1923> chunkPositions = new HashSet<>();
            for (class_2338 pos : changedBlocks.keySet()) {
                chunkPositions.add(new class_1923(pos));
            }
            for (class_2338 pos : changedBlockEntities.keySet()) {
                chunkPositions.add(new class_1923(pos));
            }

            List<class_238> boxes = new ArrayList<>();
            for (class_1923 chunkPos : chunkPositions) {
                boxes.add(new class_238(
                        chunkPos.method_8326() - CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS,
                        world.method_31607(),
                        chunkPos.method_8328() - CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS,
                        chunkPos.method_8327() + 1 + CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS,
                        world.method_31600(),
                        chunkPos.method_8329() + 1 + CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS
                ));
            }
            return boxes;
        }

        /**
         * Every list is written even when empty. entityUuids is not stored; fromNbt rebuilds it
         * from Entities.
         */
        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10582("Dimension", dimensionId(dimension));
            if (worldState != null) {
                nbt.method_10566("WorldState", worldState.toNbt());
            }
            if (entityBox != null) {
                nbt.method_10566("EntityBox", writeBox(entityBox));
            }

            class_2499 changedBlocksNbt = new class_2499();
            for (Map.Entry<class_2338, BlockSnapshot> entry : changedBlocks.entrySet()) {
                // Each changed-block entry carries its own position, because BlockSnapshot is
                // written with its map key.
                changedBlocksNbt.add(entry.getValue().toNbt(entry.getKey()));
            }
            nbt.method_10566("ChangedBlocks", changedBlocksNbt);

            class_2499 blockEntitiesNbt = new class_2499();
            for (BlockEntitySnapshot blockEntitySnapshot : blockEntities.values()) {
                blockEntitiesNbt.add(blockEntitySnapshot.toNbt());
            }
            nbt.method_10566("BlockEntities", blockEntitiesNbt);

            class_2499 changedBlockEntitiesNbt = new class_2499();
            for (BlockEntitySnapshot blockEntitySnapshot : changedBlockEntities.values()) {
                changedBlockEntitiesNbt.add(blockEntitySnapshot.toNbt());
            }
            nbt.method_10566("ChangedBlockEntities", changedBlockEntitiesNbt);

            class_2499 entitiesNbt = new class_2499();
            for (EntitySnapshot entitySnapshot : entities) {
                entitiesNbt.add(entitySnapshot.toNbt());
            }
            nbt.method_10566("Entities", entitiesNbt);

            class_2499 changedEntitiesNbt = new class_2499();
            for (EntitySnapshot entitySnapshot : changedEntities.values()) {
                changedEntitiesNbt.add(entitySnapshot.toNbt());
            }
            nbt.method_10566("ChangedEntities", changedEntitiesNbt);

            class_2499 spawnedEntitiesNbt = new class_2499();
            for (EntitySnapshot entitySnapshot : spawnedEntities.values()) {
                spawnedEntitiesNbt.add(entitySnapshot.toNbt());
            }
            nbt.method_10566("SpawnedEntities", spawnedEntitiesNbt);

            // The baseline flag is saved so that after a reload, ids unknown at baseline are still
            // recorded as absent.
            nbt.method_10556("PersistentStateBaselineCaptured", persistentStateBaselineCaptured);
            class_2499 persistentStateIdsNbt = new class_2499();
            for (String id : persistentStateIds) {
                persistentStateIdsNbt.add(class_2519.method_23256(id));
            }
            nbt.method_10566("PersistentStateIds", persistentStateIdsNbt);

            class_2499 persistentStatesNbt = new class_2499();
            for (PersistentStateSnapshot persistentStateSnapshot : persistentStates.values()) {
                persistentStatesNbt.add(persistentStateSnapshot.toNbt());
            }
            nbt.method_10566("PersistentStates", persistentStatesNbt);

            class_2499 changedPersistentStatesNbt = new class_2499();
            for (PersistentStateSnapshot persistentStateSnapshot : changedPersistentStates.values()) {
                changedPersistentStatesNbt.add(persistentStateSnapshot.toNbt());
            }
            nbt.method_10566("ChangedPersistentStates", changedPersistentStatesNbt);

            class_2499 valkyrienShipsNbt = new class_2499();
            for (ValkyrienShipSnapshot valkyrienShipSnapshot : valkyrienShips.values()) {
                valkyrienShipsNbt.add(valkyrienShipSnapshot.toNbt());
            }
            nbt.method_10566("ValkyrienShips", valkyrienShipsNbt);

            return nbt;
        }

        /**
         * Type 10 reads compound lists and type 8 reads string lists. A missing key yields an
         * empty list, and a missing boolean reads as false.
         */
        static DimensionSnapshot fromNbt(class_2487 nbt) {
            DimensionSnapshot snapshot = new DimensionSnapshot(worldKey(nbt.method_10558("Dimension")));
            if (nbt.method_10573("WorldState", 10)) {
                snapshot.worldState = WorldStateSnapshot.fromNbt(nbt.method_10562("WorldState"));
            }
            if (nbt.method_10573("EntityBox", 10)) {
                snapshot.entityBox = readBox(nbt.method_10562("EntityBox"));
            }

            class_2499 changedBlocksNbt = nbt.method_10554("ChangedBlocks", 10);
            for (int i = 0; i < changedBlocksNbt.size(); i++) {
                class_2487 entryNbt = changedBlocksNbt.method_10602(i);
                snapshot.changedBlocks.put(class_2338.method_10092(entryNbt.method_10537("Pos")), BlockSnapshot.fromNbt(entryNbt));
            }

            class_2499 blockEntitiesNbt = nbt.method_10554("BlockEntities", 10);
            for (int i = 0; i < blockEntitiesNbt.size(); i++) {
                BlockEntitySnapshot blockEntitySnapshot = BlockEntitySnapshot.fromNbt(blockEntitiesNbt.method_10602(i));
                snapshot.blockEntities.put(blockEntitySnapshot.pos, blockEntitySnapshot);
            }

            class_2499 changedBlockEntitiesNbt = nbt.method_10554("ChangedBlockEntities", 10);
            for (int i = 0; i < changedBlockEntitiesNbt.size(); i++) {
                BlockEntitySnapshot blockEntitySnapshot = BlockEntitySnapshot.fromNbt(changedBlockEntitiesNbt.method_10602(i));
                snapshot.changedBlockEntities.put(blockEntitySnapshot.pos, blockEntitySnapshot);
            }

            class_2499 entitiesNbt = nbt.method_10554("Entities", 10);
            for (int i = 0; i < entitiesNbt.size(); i++) {
                EntitySnapshot entitySnapshot = EntitySnapshot.fromNbt(entitiesNbt.method_10602(i));
                snapshot.entities.add(entitySnapshot);
                // Rebuilds entityUuids from the baseline entities, so the skip checks in the
                // record methods still hold after loading.
                snapshot.entityUuids.add(entitySnapshot.uuid);
            }

            class_2499 changedEntitiesNbt = nbt.method_10554("ChangedEntities", 10);
            for (int i = 0; i < changedEntitiesNbt.size(); i++) {
                EntitySnapshot entitySnapshot = EntitySnapshot.fromNbt(changedEntitiesNbt.method_10602(i));
                snapshot.changedEntities.put(entitySnapshot.uuid, entitySnapshot);
            }

            class_2499 spawnedEntitiesNbt = nbt.method_10554("SpawnedEntities", 10);
            for (int i = 0; i < spawnedEntitiesNbt.size(); i++) {
                // Spawned entries are read back through the spawned-marker reader, so they keep
                // their marker form rather than becoming full snapshots.
                EntitySnapshot entitySnapshot = EntitySnapshot.fromNbtAsSpawnedMarker(spawnedEntitiesNbt.method_10602(i));
                snapshot.spawnedEntities.put(entitySnapshot.uuid, entitySnapshot);
            }

            snapshot.persistentStateBaselineCaptured = nbt.method_10577("PersistentStateBaselineCaptured");
            class_2499 persistentStateIdsNbt = nbt.method_10554("PersistentStateIds", 8);
            for (int i = 0; i < persistentStateIdsNbt.size(); i++) {
                snapshot.persistentStateIds.add(persistentStateIdsNbt.method_10608(i));
            }

            class_2499 persistentStatesNbt = nbt.method_10554("PersistentStates", 10);
            for (int i = 0; i < persistentStatesNbt.size(); i++) {
                PersistentStateSnapshot persistentStateSnapshot = PersistentStateSnapshot.fromNbt(persistentStatesNbt.method_10602(i));
                snapshot.persistentStates.put(persistentStateSnapshot.id, persistentStateSnapshot);
            }

            class_2499 changedPersistentStatesNbt = nbt.method_10554("ChangedPersistentStates", 10);
            for (int i = 0; i < changedPersistentStatesNbt.size(); i++) {
                PersistentStateSnapshot persistentStateSnapshot = PersistentStateSnapshot.fromNbt(changedPersistentStatesNbt.method_10602(i));
                snapshot.changedPersistentStates.put(persistentStateSnapshot.id, persistentStateSnapshot);
            }

            class_2499 valkyrienShipsNbt = nbt.method_10554("ValkyrienShips", 10);
            for (int i = 0; i < valkyrienShipsNbt.size(); i++) {
                ValkyrienShipSnapshot valkyrienShipSnapshot = ValkyrienShipSnapshot.fromNbt(valkyrienShipsNbt.method_10602(i));
                snapshot.valkyrienShips.put(valkyrienShipSnapshot.id, valkyrienShipSnapshot);
            }

            return snapshot;
        }
    }

    /*
     * Every Valkyrien Skies and JOML type is reached by name through reflection, so this class has no
     * compile-time link to them and loads whether or not they are present.
     */

    /**
     * Immutable capture of one ship's identity, claim dimension, static flag, transform and
     * velocities, which can round-trip through NBT and be written back onto a live ship.
     */
    private static class ValkyrienShipSnapshot {
        final long id;
        final String slug;
        final String chunkClaimDimension;
        final boolean staticShip;
        final ValkyrienVectorSnapshot position;
        final ValkyrienQuaternionSnapshot rotation;
        final ValkyrienVectorSnapshot scaling;
        final ValkyrienVectorSnapshot positionInModel;
        final ValkyrienVectorSnapshot velocity;
        final ValkyrienVectorSnapshot angularVelocity;

        private ValkyrienShipSnapshot(long id, String slug, String chunkClaimDimension, boolean staticShip,
                                      ValkyrienVectorSnapshot position, ValkyrienQuaternionSnapshot rotation,
                                      ValkyrienVectorSnapshot scaling, ValkyrienVectorSnapshot positionInModel,
                                      ValkyrienVectorSnapshot velocity, ValkyrienVectorSnapshot angularVelocity) {
            this.id = id;
            this.slug = slug;
            // An empty dimension means "unknown" and matches any dimension in belongsToDimension,
            // so null is normalised here and the field is never null.
            this.chunkClaimDimension = chunkClaimDimension == null ? "" : chunkClaimDimension;
            this.staticShip = staticShip;
            this.position = position;
            this.rotation = rotation;
            this.scaling = scaling;
            this.positionInModel = positionInModel;
            this.velocity = velocity;
            this.angularVelocity = angularVelocity;
        }

        /**
         * A null slug becomes the string "null" through String.valueOf, and an isStatic result
         * that is not Boolean.TRUE, including null, counts as false.
         */
        static ValkyrienShipSnapshot capture(Object ship) throws ReflectiveOperationException {
            long id = ((Number) invokeNoArg(ship, "getId")).longValue();
            String slug = String.valueOf(invokeNoArg(ship, "getSlug"));
            String chunkClaimDimension = readChunkClaimDimension(ship);
            boolean staticShip = Boolean.TRUE.equals(invokeNoArg(ship, "isStatic"));
            Object transform = invokeNoArg(ship, "getTransform");
            Object kinematics = invokeNoArg(ship, "getKinematics");

            return new ValkyrienShipSnapshot(
                    id,
                    slug,
                    chunkClaimDimension,
                    staticShip,
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPosition")),
                    ValkyrienQuaternionSnapshot.capture(invokeNoArg(transform, "getRotation")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getScaling")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPositionInModel")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getVelocity")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getAngularVelocity"))
            );
        }

        boolean belongsToDimension(String dimensionId) {
            return this.chunkClaimDimension.isEmpty() || this.chunkClaimDimension.equals(dimensionId);
        }

        /**
         * When the snapshot has no recorded dimension, the live ship's current claim dimension
         * decides instead of matching everything.
         */
        boolean belongsToLiveShipDimension(String dimensionId, Object ship) throws ReflectiveOperationException {
            return this.chunkClaimDimension.isEmpty()
                    ? readChunkClaimDimension(ship).equals(dimensionId)
                    : this.chunkClaimDimension.equals(dimensionId);
        }

        private static String readChunkClaimDimension(Object ship) throws ReflectiveOperationException {
            Object dimension = invokeNoArg(ship, "getChunkClaimDimension");
            return dimension == null ? "" : String.valueOf(dimension);
        }

        /**
         * Teleport is tried first; any reflective or linkage failure, including an exception
         * thrown inside teleportShip (wrapped as InvocationTargetException), falls back to the
         * direct path. Flags are reapplied after whichever path ran. A failure in the direct path
         * propagates to the caller.
         */
        void restore(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            boolean restoredViaTeleport = false;
            try {
                restoreViaValkyrienTeleport(world, shipWorld, ship);
                restoredViaTeleport = true;
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesTeleportFailure(exception);
            }

            if (!restoredViaTeleport) {
                restoreDirectly(ship);
            }

            restoreShipFlags(ship);
        }

        private void restoreViaValkyrienTeleport(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            // The teleport data is built before the class lookups, so a missing JOML or
            // implementation class also ends in the direct fallback.
            Object teleportData = createShipTeleportData(getValkyrienDimensionId(world));
            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
            Class<?> coreCommandsClass = Class.forName(VS_CORE_COMMANDS_CLASS);
            Class<?> serverShipWorldClass = Class.forName(VS_SERVER_SHIP_WORLD_CLASS);
            Class<?> serverShipClass = Class.forName(VS_SERVER_SHIP_CLASS);
            Class<?> shipTeleportDataClass = Class.forName(VS_SHIP_TELEPORT_DATA_CLASS);

            Object vsCore = vsGameUtilsClass.getMethod("getVsCore").invoke(null);
            coreCommandsClass.getMethod(
                            "teleportShip",
                            serverShipWorldClass,
                            serverShipClass,
                            shipTeleportDataClass)
                    .invoke(vsCore, shipWorld, ship, teleportData);
        }

        private Object createShipTeleportData(String dimensionId) throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
            Class<?> quaterniondcClass = Class.forName(JOML_QUATERNIONDC_CLASS);
            Class<?> shipTeleportDataImplClass = Class.forName(VS_SHIP_TELEPORT_DATA_IMPL_CLASS);
            Constructor<?> constructor = shipTeleportDataImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass,
                    String.class,
                    Double.class,
                    vector3dcClass);
            // Argument order must match the constructor signature above: position, rotation,
            // velocity, angular velocity, dimension, scale, then a null vector.
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    velocity.toJomlVector3d(),
                    angularVelocity.toJomlVector3d(),
                    dimensionId,
                    uniformScaleOrNull(),
                    null);
        }

        /**
         * Returns a boxed Double because the constructor is looked up with Double.class. A scale
         * counts as uniform only when y and z are each within 1e-6 of x: (2.0, 2.0000005, 2.0)
         * gives 2.0, while (1, 1, 2) gives null.
         */
        private Double uniformScaleOrNull() {
            double epsilon = 1.0E-6D;
            if (Math.abs(scaling.x - scaling.y) > epsilon
                    || Math.abs(scaling.x - scaling.z) > epsilon) {
                return null;
            }
            return scaling.x;
        }

        /**
         * The transform is built outside the try, so a failure there propagates. If any step
         * toward setKinematics fails, only the transform is set and the saved velocities are
         * dropped.
         */
        private void restoreDirectly(Object ship) throws ReflectiveOperationException {
            Object transform = createBodyTransform();
            boolean restoredKinematics = false;
            try {
                Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
                Class<?> bodyTransformClass = Class.forName(VS_BODY_TRANSFORM_CLASS);
                Class<?> bodyKinematicsClass = Class.forName(VS_BODY_KINEMATICS_CLASS);
                Method withVelocityMethod = bodyTransformClass.getMethod(
                        "withVelocity",
                        vector3dcClass,
                        vector3dcClass);
                Object kinematics = withVelocityMethod.invoke(transform, velocity.toJomlVector3d(), angularVelocity.toJomlVector3d());
                ship.getClass().getMethod("setKinematics", bodyKinematicsClass).invoke(ship, kinematics);
                // Set only after setKinematics returns, so a failure inside that call still
                // triggers the transform-only write.
                restoredKinematics = true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall through to transform-only restore.
            }

            if (!restoredKinematics) {
                Class<?> bodyTransformClass = Class.forName(VS_BODY_TRANSFORM_CLASS);
                ship.getClass().getMethod("unsafeSetTransform", bodyTransformClass).invoke(ship, transform);
            }
        }

        /**
         * Each flag is set independently, so a missing setStatic does not stop setNeedsUpdating,
         * and neither failure aborts the restore.
         */
        private void restoreShipFlags(Object ship) {
            try {
                ship.getClass().getMethod("setStatic", boolean.class).invoke(ship, this.staticShip);
            } catch (ReflectiveOperationException | LinkageError ignored) {}

            try {
                ship.getClass().getMethod("setNeedsUpdating", boolean.class).invoke(ship, Boolean.TRUE);
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }

        private Object createBodyTransform() throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
            Class<?> quaterniondcClass = Class.forName(JOML_QUATERNIONDC_CLASS);
            Class<?> bodyTransformImplClass = Class.forName(VS_BODY_TRANSFORM_IMPL_CLASS);
            Constructor<?> constructor = bodyTransformImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass);
            // Order must match the constructor: position, rotation, scaling, position in model.
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    scaling.toJomlVector3d(),
                    positionInModel.toJomlVector3d());
        }

        /**
         * Keys written here must stay in step with fromNbt.
         */
        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Id", id);
            compound.method_10582("Slug", slug);
            compound.method_10582("ChunkClaimDimension", chunkClaimDimension);
            compound.method_10556("Static", staticShip);
            compound.method_10566("Position", position.toNbt());
            compound.method_10566("Rotation", rotation.toNbt());
            compound.method_10566("Scaling", scaling.toNbt());
            compound.method_10566("PositionInModel", positionInModel.toNbt());
            compound.method_10566("Velocity", velocity.toNbt());
            compound.method_10566("AngularVelocity", angularVelocity.toNbt());
            return compound;
        }

        /**
         * A missing claim dimension reads as empty, which matches any dimension. Missing velocity
         * keys read as zero, so such a snapshot restores the ship at rest. The other keys are read
         * without a presence check.
         */
        static ValkyrienShipSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienShipSnapshot(
                    nbt.method_10537("Id"),
                    nbt.method_10558("Slug"),
                    nbt.method_10573("ChunkClaimDimension", 8) ? nbt.method_10558("ChunkClaimDimension") : "",
                    nbt.method_10577("Static"),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Position")),
                    ValkyrienQuaternionSnapshot.fromNbt(nbt.method_10562("Rotation")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Scaling")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("PositionInModel")),
                    nbt.method_10573("Velocity", 10) ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Velocity")) : ValkyrienVectorSnapshot.zero(),
                    nbt.method_10573("AngularVelocity", 10) ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("AngularVelocity")) : ValkyrienVectorSnapshot.zero()
            );
        }
    }

    private static class ValkyrienVectorSnapshot {
        final double x;
        final double y;
        final double z;

        private ValkyrienVectorSnapshot(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Reads the x(), y() and z() accessors by name, so any vector object exposing them can be
         * captured.
         */
        static ValkyrienVectorSnapshot capture(Object vector) throws ReflectiveOperationException {
            return new ValkyrienVectorSnapshot(
                    invokeDoubleNoArg(vector, "x"),
                    invokeDoubleNoArg(vector, "y"),
                    invokeDoubleNoArg(vector, "z")
            );
        }

        static ValkyrienVectorSnapshot zero() {
            return new ValkyrienVectorSnapshot(0.0D, 0.0D, 0.0D);
        }

        /**
         * Builds a new Vector3d on every call, so each caller gets its own instance.
         */
        Object toJomlVector3d() throws ReflectiveOperationException {
            Class<?> vector3dClass = Class.forName(JOML_VECTOR3D_CLASS);
            return vector3dClass.getConstructor(double.class, double.class, double.class).newInstance(x, y, z);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            return compound;
        }

        static ValkyrienVectorSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienVectorSnapshot(
                    nbt.method_10574("X"),
                    nbt.method_10574("Y"),
                    nbt.method_10574("Z")
            );
        }
    }

    private static class ValkyrienQuaternionSnapshot {
        final double x;
        final double y;
        final double z;
        final double w;

        private ValkyrienQuaternionSnapshot(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        static ValkyrienQuaternionSnapshot capture(Object quaternion) throws ReflectiveOperationException {
            return new ValkyrienQuaternionSnapshot(
                    invokeDoubleNoArg(quaternion, "x"),
                    invokeDoubleNoArg(quaternion, "y"),
                    invokeDoubleNoArg(quaternion, "z"),
                    invokeDoubleNoArg(quaternion, "w")
            );
        }

        Object toJomlQuaterniond() throws ReflectiveOperationException {
            Class<?> quaterniondClass = Class.forName(JOML_QUATERNIOND_CLASS);
            return quaterniondClass.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(x, y, z, w);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            compound.method_10549("W", w);
            return compound;
        }

        static ValkyrienQuaternionSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienQuaternionSnapshot(
                    nbt.method_10574("X"),
                    nbt.method_10574("Y"),
                    nbt.method_10574("Z"),
                    nbt.method_10574("W")
            );
        }
    }

    /**
     * A saved persistent-state entry. When existed is false, the state was not present at capture
     * time and its data is an empty compound.
     */
    private static class PersistentStateSnapshot {
        final String id;
        final boolean existed;
        final class_2487 nbt;

        private PersistentStateSnapshot(String id, boolean existed, class_2487 nbt) {
            this.id = id;
            this.existed = existed;
            this.nbt = nbt;
        }

        /**
         * Returns null instead of throwing when capture fails, so callers must handle a null
         * snapshot.
         */
        static PersistentStateSnapshot capture(String id, class_18 state) {
            try {
                return new PersistentStateSnapshot(id, true, state.method_75(new class_2487()).method_10553());
            } catch (Exception e) {
                LOGGER.warn("Failed to capture persistent state {}", id, e);
                return null;
            }
        }

        static PersistentStateSnapshot captureFile(String id, class_26 dataStorage) {
            try {
                return new PersistentStateSnapshot(id, true, readPersistentStateData(dataStorage, id));
            } catch (Exception e) {
                LOGGER.warn("Failed to capture persistent state file {}", id, e);
                return null;
            }
        }

        static PersistentStateSnapshot absent(String id) {
            return new PersistentStateSnapshot(id, false, new class_2487());
        }

        PersistentStateSnapshot copy() {
            return new PersistentStateSnapshot(id, existed, this.nbt.method_10553());
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("Id", id);
            compound.method_10556("Existed", existed);
            // Data is written only for states that existed, and fromNbt relies on this.
            if (existed) {
                compound.method_10566("Data", this.nbt.method_10553());
            }
            return compound;
        }

        static PersistentStateSnapshot fromNbt(class_2487 nbt) {
            // Only an explicit Existed=false marks a state as absent; a missing Existed key counts
            // as existed.
            boolean existed = !nbt.method_10573("Existed", 1) || nbt.method_10577("Existed");
            return new PersistentStateSnapshot(
                    nbt.method_10558("Id"),
                    existed,
                    existed ? nbt.method_10562("Data").method_10553() : new class_2487()
            );
        }
    }

    /**
     * Each part is nullable on its own. Null means that part was not captured, and restore then
     * leaves the server's current value untouched.
     */
    private static class ServerStateSnapshot {
        final class_2487 worldBorderNbt;
        final class_2487 scoreboardNbt;
        final class_2487 bossBarsNbt;

        private ServerStateSnapshot(class_2487 worldBorderNbt, class_2487 scoreboardNbt, class_2487 bossBarsNbt) {
            this.worldBorderNbt = worldBorderNbt;
            this.scoreboardNbt = scoreboardNbt;
            this.bossBarsNbt = bossBarsNbt;
        }

        static ServerStateSnapshot capture(MinecraftServer server) {
            return new ServerStateSnapshot(
                    captureWorldBorder(server.method_30002() == null ? null : server.method_30002().method_8621()),
                    captureScoreboard(server),
                    captureBossBars(server)
            );
        }

        private static class_2487 captureScoreboard(MinecraftServer server) {
            try {
                return server.method_3845().method_32705().method_75(new class_2487());
            } catch (Exception e) {
                LOGGER.warn("Failed to capture scoreboard for rollback snapshot", e);
                return null;
            }
        }

        private static class_2487 captureBossBars(MinecraftServer server) {
            try {
                return server.method_3837().method_12974();
            } catch (Exception e) {
                LOGGER.warn("Failed to capture custom boss bars for rollback snapshot", e);
                return null;
            }
        }

        /**
         * These keys and their numeric widths (long for SizeLerpTime, int for the warning values)
         * must match what restoreWorldBorder reads.
         */
        private static class_2487 captureWorldBorder(class_2784 worldBorder) {
            if (worldBorder == null) {
                return null;
            }

            class_2487 nbt = new class_2487();
            nbt.method_10549("CenterX", worldBorder.method_11964());
            nbt.method_10549("CenterZ", worldBorder.method_11980());
            nbt.method_10549("Size", worldBorder.method_11965());
            nbt.method_10549("SizeLerpTarget", worldBorder.method_11954());
            nbt.method_10544("SizeLerpTime", worldBorder.method_11962());
            nbt.method_10549("DamagePerBlock", worldBorder.method_11953());
            nbt.method_10549("SafeZone", worldBorder.method_11971());
            nbt.method_10569("WarningBlocks", worldBorder.method_11972());
            nbt.method_10569("WarningTime", worldBorder.method_11956());
            return nbt;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            if (this.worldBorderNbt != null) {
                nbt.method_10566("WorldBorder", this.worldBorderNbt.method_10553());
            }
            if (this.scoreboardNbt != null) {
                nbt.method_10566("Scoreboard", this.scoreboardNbt.method_10553());
            }
            if (this.bossBarsNbt != null) {
                nbt.method_10566("BossBars", this.bossBarsNbt.method_10553());
            }
            return nbt;
        }

        static ServerStateSnapshot fromNbt(class_2487 nbt) {
            return new ServerStateSnapshot(
                    nbt.method_10573("WorldBorder", 10) ? nbt.method_10562("WorldBorder").method_10553() : null,
                    nbt.method_10573("Scoreboard", 10) ? nbt.method_10562("Scoreboard").method_10553() : null,
                    nbt.method_10573("BossBars", 10) ? nbt.method_10562("BossBars").method_10553() : null
            );
        }

        /**
         * Parts are restored in a fixed order: world border, scoreboard, boss bars. A failure in
         * one part is logged and does not stop the others.
         */
        void restore(MinecraftServer server) {
            if (this.worldBorderNbt != null && server.method_30002() != null) {
                restoreWorldBorder(server.method_30002().method_8621(), this.worldBorderNbt);
            }

            if (this.scoreboardNbt != null) {
                restoreScoreboard(server, this.scoreboardNbt);
            }

            if (this.bossBarsNbt != null) {
                restoreBossBars(server, this.bossBarsNbt);
            }
        }

        /**
         * Every existing objective and team goes through a removal pass before the snapshot is
         * loaded. If an exception interrupts this, it is logged and whatever was already done
         * stays in place.
         */
        private static void restoreScoreboard(MinecraftServer server, class_2487 nbt) {
            try {
                class_2995 scoreboard = server.method_3845();
                // Iterates over a copy, so the loop is unaffected if the calls inside change the
                // collection the scoreboard returned.
                for (class_266 objective : new ArrayList<>(scoreboard.method_1151())) {
                    scoreboard.method_1194(objective);
                }
                for (class_268 team : new ArrayList<>(scoreboard.method_1159())) {
                    scoreboard.method_1191(team);
                }
                scoreboard.method_32704(nbt);
            } catch (Exception e) {
                LOGGER.error("Failed to restore scoreboard from rollback snapshot", e);
            }
        }

        private static void restoreBossBars(MinecraftServer server, class_2487 nbt) {
            try {
                class_3004 manager = server.method_3837();
                // Iterates over a copy for the same reason as the scoreboard loops, before the
                // saved boss bars are loaded.
                for (class_3002 bossBar : new ArrayList<>(manager.method_12969())) {
                    manager.method_12973(bossBar);
                }
                manager.method_12972(nbt);
            } catch (Exception e) {
                LOGGER.error("Failed to restore custom boss bars from rollback snapshot", e);
            }
        }

        private static void restoreWorldBorder(class_2784 worldBorder, class_2487 nbt) {
            if (worldBorder == null) {
                return;
            }

            // Centre, damage, safe zone and warnings are applied before the size, and the size is
            // applied last.
            worldBorder.method_11978(nbt.method_10574("CenterX"), nbt.method_10574("CenterZ"));
            worldBorder.method_11955(nbt.method_10574("DamagePerBlock"));
            worldBorder.method_11981(nbt.method_10574("SafeZone"));
            worldBorder.method_11967(nbt.method_10550("WarningBlocks"));
            worldBorder.method_11975(nbt.method_10550("WarningTime"));

            double size = nbt.method_10574("Size");
            double sizeLerpTarget = nbt.method_10574("SizeLerpTarget");
            long sizeLerpTime = nbt.method_10537("SizeLerpTime");
            // The saved current size becomes the start of a new lerp toward the saved target over
            // the saved remaining time. For example, Size 100, target 50 and time 20000 resume a
            // shrink from 100 to 50. A time of 0, or a target equal to the size, sets 100 at once.
            if (sizeLerpTime > 0L && sizeLerpTarget != size) {
                worldBorder.method_11957(size, sizeLerpTarget, sizeLerpTime);
            } else {
                worldBorder.method_11969(size);
            }
        }
    }

    /*
     * Nested snapshot types that each capture part of a world, write it to NBT, read it back from NBT,
     * and where needed apply it to a live world again.
     */

    /**
     * World-level state: the clock, weather, wandering trader fields, scheduled events, raid data
     * and the dragon fight. toNbt and fromNbt use the same key names, so a key renamed in one must
     * be renamed in the other.
     */
    private static class WorldStateSnapshot {
        final long time;
        final long timeOfDay;
        final boolean raining;
        final int rainTime;
        final boolean thundering;
        final int thunderTime;
        final int clearWeatherTime;
        final int wanderingTraderSpawnDelay;
        final int wanderingTraderSpawnChance;
        final UUID wanderingTraderId;
        final class_2499 scheduledEvents;
        final class_2487 raidManagerNbt;
        final class_2487 enderDragonFightNbt;

        private WorldStateSnapshot(
                long time,
                long timeOfDay,
                boolean raining,
                int rainTime,
                boolean thundering,
                int thunderTime,
                int clearWeatherTime,
                int wanderingTraderSpawnDelay,
                int wanderingTraderSpawnChance,
                UUID wanderingTraderId,
                class_2499 scheduledEvents,
                class_2487 raidManagerNbt,
                class_2487 enderDragonFightNbt
        ) {
            this.time = time;
            this.timeOfDay = timeOfDay;
            this.raining = raining;
            this.rainTime = rainTime;
            this.thundering = thundering;
            this.thunderTime = thunderTime;
            this.clearWeatherTime = clearWeatherTime;
            this.wanderingTraderSpawnDelay = wanderingTraderSpawnDelay;
            this.wanderingTraderSpawnChance = wanderingTraderSpawnChance;
            this.wanderingTraderId = wanderingTraderId;
            this.scheduledEvents = scheduledEvents;
            this.raidManagerNbt = raidManagerNbt;
            this.enderDragonFightNbt = enderDragonFightNbt;
        }

        static WorldStateSnapshot capture(class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            return new WorldStateSnapshot(
                    properties.method_188(),
                    properties.method_217(),
                    properties.method_156(),
                    properties.method_190(),
                    properties.method_203(),
                    properties.method_145(),
                    properties.method_155(),
                    properties.method_18038(),
                    properties.method_18039(),
                    properties.method_35506(),
                    properties.method_143().method_982().method_10612(),
                    world.method_19495().method_75(new class_2487()).method_10553(),
                    captureEnderDragonFightNbt(world)
            );
        }

        /**
         * Returns null when the world has no fight, when encoding fails, or when the result is not
         * a compound. toNbt then leaves out the "EnderDragonFight" key.
         */
        private static class_2487 captureEnderDragonFightNbt(class_3218 world) {
            class_2881 fight = world.method_29198();
            if (fight == null) {
                return null;
            }
            class_2520 encoded = class_2881.class_8576.field_44945
                    .encodeStart(class_2509.field_11560, fight.method_12530())
                    .result()
                    .orElse(null);
            return encoded instanceof class_2487 compound ? compound.method_10553() : null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Time", time);
            nbt.method_10544("TimeOfDay", timeOfDay);
            nbt.method_10556("Raining", raining);
            nbt.method_10569("RainTime", rainTime);
            nbt.method_10556("Thundering", thundering);
            nbt.method_10569("ThunderTime", thunderTime);
            nbt.method_10569("ClearWeatherTime", clearWeatherTime);
            nbt.method_10569("WanderingTraderSpawnDelay", wanderingTraderSpawnDelay);
            nbt.method_10569("WanderingTraderSpawnChance", wanderingTraderSpawnChance);
            // Optional keys are written only when they have a value. fromNbt checks for them and
            // restores null when they are missing.
            if (wanderingTraderId != null) {
                nbt.method_25927("WanderingTraderId", wanderingTraderId);
            }
            nbt.method_10566("ScheduledEvents", scheduledEvents.method_10612());
            nbt.method_10566("RaidManager", raidManagerNbt.method_10553());
            if (enderDragonFightNbt != null) {
                nbt.method_10566("EnderDragonFight", enderDragonFightNbt.method_10553());
            }
            return nbt;
        }

        static WorldStateSnapshot fromNbt(class_2487 nbt) {
            UUID wanderingTraderId = nbt.method_25928("WanderingTraderId")
                    ? nbt.method_25926("WanderingTraderId")
                    : null;
            // 10 is the NBT compound tag type, so a key holding any other tag type is treated as
            // absent.
            class_2487 enderDragonFightNbt = nbt.method_10573("EnderDragonFight", 10)
                    ? nbt.method_10562("EnderDragonFight").method_10553()
                    : null;
            return new WorldStateSnapshot(
                    nbt.method_10537("Time"),
                    nbt.method_10537("TimeOfDay"),
                    nbt.method_10577("Raining"),
                    nbt.method_10550("RainTime"),
                    nbt.method_10577("Thundering"),
                    nbt.method_10550("ThunderTime"),
                    nbt.method_10550("ClearWeatherTime"),
                    nbt.method_10550("WanderingTraderSpawnDelay"),
                    nbt.method_10550("WanderingTraderSpawnChance"),
                    wanderingTraderId,
                    nbt.method_10554("ScheduledEvents", 10).method_10612(),
                    nbt.method_10562("RaidManager").method_10553(),
                    enderDragonFightNbt
            );
        }

        /**
         * Order matters here. Time and time of day are written into the world before syncToPlayers
         * runs, because syncToPlayer reads them back from the player's live world rather than from
         * this snapshot. Players are synced last so they are sent the restored values.
         */
        void restore(MinecraftServer server, class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            properties.method_29034(time);
            world.method_29199(timeOfDay);
            // This call takes the clear timer, rain timer and both flags but not the thunder
            // timer, which is set on the next line.
            world.method_27910(clearWeatherTime, rainTime, raining, thundering);
            properties.method_173(thunderTime);
            properties.method_18041(wanderingTraderSpawnDelay);
            properties.method_18042(wanderingTraderSpawnChance);
            // Passing null is expected when the snapshot recorded no trader id.
            properties.method_18040(wanderingTraderId);
            restoreScheduledEvents(properties.method_143(), scheduledEvents);
            restoreRaids(world, raidManagerNbt);
            restoreEnderDragonFight(world);
            syncToPlayers(world);
        }

        /**
         * Each early return leaves the current fight as it is: no saved data, no fight in this
         * world, or saved data that fails to parse.
         */
        private void restoreEnderDragonFight(class_3218 world) {
            if (enderDragonFightNbt == null) {
                return;
            }
            class_2881 fight = world.method_29198();
            if (fight == null) {
                return;
            }
            class_2881.class_8576 data = class_2881.class_8576.field_44945
                    .parse(class_2509.field_11560, enderDragonFightNbt)
                    .result()
                    .orElse(null);
            if (data == null) {
                return;
            }

            EnderDragonFightAccessor accessor = (EnderDragonFightAccessor) fight;
            accessor.rollbackResurgence$setPreviouslyKilled(data.comp_1542());
            accessor.rollbackResurgence$setDragonKilled(data.comp_1541());
            accessor.rollbackResurgence$setDoLegacyCheck(data.comp_1540());
            accessor.rollbackResurgence$setDragonUuid(data.comp_1544().orElse(null));
            accessor.rollbackResurgence$setExitPortalLocation(data.comp_1545().orElse(null));
            // The list is cleared and refilled in place because the accessor returns the live list
            // and has no setter for it. If the saved data has no list, it stays empty.
            List<Integer> gateways = accessor.rollbackResurgence$getGateways();
            gateways.clear();
            data.comp_1546().ifPresent(gateways::addAll);
            // There are only two outcomes: a fixed spawn state when the saved flag is true, and
            // null otherwise.
            accessor.rollbackResurgence$setDragonSpawnState(data.comp_1543() ? class_2876.field_13097 : null);
        }

        /**
         * Time values come from the player's current world, while weather comes from this
         * snapshot. The weather values are always sent as exactly 0 or 1.
         */
        void syncToPlayer(class_3222 player) {
            player.field_13987.method_14364(new class_2761(
                    player.method_51469().method_8510(),
                    player.method_51469().method_8532(),
                    player.method_51469().method_8450().method_8355(class_1928.field_19396)
            ));
            player.field_13987.method_14364(new class_2668(raining ? class_2668.field_25646 : class_2668.field_25647, 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25652, raining ? 1.0F : 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25653, thundering ? 1.0F : 0.0F));
        }

        private void syncToPlayers(class_3218 world) {
            for (class_3222 player : world.method_18456()) {
                syncToPlayer(player);
            }
        }

        /**
         * Makes the timer match the snapshot exactly. Events added after capture are removed and
         * the saved ones are added again.
         */
        private static void restoreScheduledEvents(class_236<MinecraftServer> timer, class_2499 eventsNbt) {
            // The names are copied into a new list first so that removing events does not change
            // the collection being iterated.
            List<String> currentEventNames = new ArrayList<>(timer.method_22592());
            for (String eventName : currentEventNames) {
                timer.method_22593(eventName);
            }

            for (int i = 0; i < eventsNbt.size(); i++) {
                class_2487 eventNbt = eventsNbt.method_10602(i);
                class_234<MinecraftServer> callback = class_233.field_1306.method_972(eventNbt.method_10562("Callback"));
                // An event whose "Callback" compound cannot be turned back into a callback is
                // dropped without any error.
                if (callback != null) {
                    timer.method_985(eventNbt.method_10558("Name"), eventNbt.method_10537("TriggerTime"), callback);
                }
            }
        }

        /**
         * Raid contents are moved into the world's existing manager rather than replacing the
         * manager, so anything holding the current instance still sees the same object. The
         * temporary manager built from the saved NBT is used only as a source of parsed raids.
         */
        private static void restoreRaids(class_3218 world, class_2487 raidManagerNbt) {
            class_3767 currentRaidManager = world.method_19495();
            class_3767 restoredRaidManager = class_3767.method_77(world, raidManagerNbt.method_10553());
            RaidManagerAccessor currentAccessor = (RaidManagerAccessor) currentRaidManager;
            RaidManagerAccessor restoredAccessor = (RaidManagerAccessor) restoredRaidManager;
            Map<Integer, class_3765> currentRaids = currentAccessor.rollbackResurgence$getRaids();
            // Cleared first so that raids started after capture do not survive the restore.
            currentRaids.clear();
            currentRaids.putAll(restoredAccessor.rollbackResurgence$getRaids());
            // Both counters are read straight from the saved NBT keys, not from the temporary
            // manager.
            currentAccessor.rollbackResurgence$setNextAvailableId(raidManagerNbt.method_10550("NextAvailableID"));
            currentAccessor.rollbackResurgence$setCurrentTime(raidManagerNbt.method_10550("Tick"));
            currentRaidManager.method_80();
        }
    }

    /**
     * A block state plus optional block entity NBT. It does not store its own position.
     */
    private static class BlockSnapshot {
        final class_2680 state;
        final class_2487 blockEntityNbt;

        private BlockSnapshot(class_2680 state, class_2487 blockEntityNbt) {
            this.state = state;
            this.blockEntityNbt = blockEntityNbt;
        }

        static BlockSnapshot capture(class_3218 world, class_2338 pos) {
            class_2586 blockEntity = world.method_8321(pos);
            class_2487 nbt = captureBlockEntityNbt(blockEntity);
            return new BlockSnapshot(world.method_8320(pos), nbt);
        }

        /**
         * The caller supplies the position, which is packed into a single long under "Pos".
         * fromNbt never reads that key, so the caller has to decode the position itself.
         */
        class_2487 toNbt(class_2338 pos) {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Pos", pos.method_10063());
            nbt.method_10566("State", class_2512.method_10686(state));
            if (blockEntityNbt != null) {
                nbt.method_10566("BlockEntity", blockEntityNbt.method_10553());
            }
            return nbt;
        }

        static BlockSnapshot fromNbt(class_2487 nbt) {
            class_2487 blockEntityNbt = nbt.method_10573("BlockEntity", 10)
                    ? nbt.method_10562("BlockEntity").method_10553()
                    : null;
            return new BlockSnapshot(
                    class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")),
                    blockEntityNbt
            );
        }
    }

    /**
     * Unlike BlockSnapshot, this type keeps its own position and always carries NBT. toNbt
     * dereferences nbt without a null check.
     */
    private static class BlockEntitySnapshot {
        final class_2338 pos;
        final class_2680 state;
        final class_2487 nbt;

        private BlockEntitySnapshot(class_2338 pos, class_2680 state, class_2487 nbt) {
            this.pos = pos;
            this.state = state;
            this.nbt = nbt;
        }

        static BlockEntitySnapshot capture(class_2586 blockEntity) {
            return new BlockEntitySnapshot(
                    blockEntity.method_11016().method_10062(),
                    blockEntity.method_11010(),
                    captureBlockEntityNbt(blockEntity)
            );
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Pos", pos.method_10063());
            compound.method_10566("State", class_2512.method_10686(state));
            compound.method_10566("Nbt", nbt.method_10553());
            return compound;
        }

        static BlockEntitySnapshot fromNbt(class_2487 nbt) {
            return new BlockEntitySnapshot(
                    class_2338.method_10092(nbt.method_10537("Pos")),
                    class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")),
                    nbt.method_10562("Nbt").method_10553()
            );
        }
    }

    /**
     * An entity's uuid, chunk and saved NBT, with optional mob and creeper runtime state that the
     * entity's own NBT does not carry.
     */
    private static class EntitySnapshot {
        final UUID uuid;
        final class_1923 chunkPos;
        final boolean livingEntity;
        final MobRuntimeSnapshot mobRuntimeSnapshot;
        final CreeperRuntimeSnapshot creeperRuntimeSnapshot;
        final class_2487 nbt;

        private EntitySnapshot(
                UUID uuid,
                class_1923 chunkPos,
                boolean livingEntity,
                MobRuntimeSnapshot mobRuntimeSnapshot,
                CreeperRuntimeSnapshot creeperRuntimeSnapshot,
                class_2487 nbt
        ) {
            this.uuid = uuid;
            this.chunkPos = chunkPos;
            this.livingEntity = livingEntity;
            this.mobRuntimeSnapshot = mobRuntimeSnapshot;
            this.creeperRuntimeSnapshot = creeperRuntimeSnapshot;
            this.nbt = nbt;
        }

        /**
         * Returns null for entities that pass isValkyrienEntity or whose save call returns false.
         * Callers must skip null results.
         */
        static EntitySnapshot capture(class_1297 entity) {
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }

            class_2487 nbt = new class_2487();
            if (!entity.method_5662(nbt)) {
                return null;
            }

            return new EntitySnapshot(
                    entity.method_5667(),
                    new class_1923(entity.method_24515()),
                    entity instanceof class_1309,
                    MobRuntimeSnapshot.capture(entity),
                    CreeperRuntimeSnapshot.capture(entity),
                    nbt.method_10553()
            );
        }

        /**
         * Records only the entity type id under "id", plus uuid, chunk and the living flag. It
         * keeps no runtime state, so the result can identify the entity but cannot rebuild it.
         */
        static EntitySnapshot captureSpawnedMarker(class_1297 entity) {
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }

            class_2487 nbt = new class_2487();
            nbt.method_10582("id", class_1299.method_5890(entity.method_5864()).toString());
            return new EntitySnapshot(
                    entity.method_5667(),
                    new class_1923(entity.method_24515()),
                    entity instanceof class_1309,
                    null,
                    null,
                    nbt
            );
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_25927("Uuid", uuid);
            compound.method_10569("ChunkX", chunkPos.field_9181);
            compound.method_10569("ChunkZ", chunkPos.field_9180);
            compound.method_10556("LivingEntity", livingEntity);
            compound.method_10566("Nbt", nbt);
            if (mobRuntimeSnapshot != null) {
                compound.method_10566("MobRuntime", mobRuntimeSnapshot.toNbt());
            }
            if (creeperRuntimeSnapshot != null) {
                compound.method_10566("CreeperRuntime", creeperRuntimeSnapshot.toNbt());
            }
            return compound;
        }

        /**
         * The runtime compounds are optional. A key that is missing or not a compound gives null,
         * which restoreRuntime then skips.
         */
        static EntitySnapshot fromNbt(class_2487 nbt) {
            return new EntitySnapshot(
                    nbt.method_25926("Uuid"),
                    new class_1923(nbt.method_10550("ChunkX"), nbt.method_10550("ChunkZ")),
                    nbt.method_10577("LivingEntity"),
                    nbt.method_10573("MobRuntime", 10) ? MobRuntimeSnapshot.fromNbt(nbt.method_10562("MobRuntime")) : null,
                    nbt.method_10573("CreeperRuntime", 10) ? CreeperRuntimeSnapshot.fromNbt(nbt.method_10562("CreeperRuntime")) : null,
                    nbt.method_10562("Nbt").method_10553()
            );
        }

        /**
         * Cuts a full stored record down to the same minimal form that captureSpawnedMarker
         * produces, keeping only "id" from the inner NBT.
         */
        static EntitySnapshot fromNbtAsSpawnedMarker(class_2487 nbt) {
            class_2487 markerNbt = new class_2487();
            markerNbt.method_10582("id", nbt.method_10562("Nbt").method_10558("id"));
            return new EntitySnapshot(
                    nbt.method_25926("Uuid"),
                    new class_1923(nbt.method_10550("ChunkX"), nbt.method_10550("ChunkZ")),
                    nbt.method_10577("LivingEntity"),
                    null,
                    null,
                    markerNbt
            );
        }

        void restoreRuntime(class_3218 world, class_1297 entity) {
            if (mobRuntimeSnapshot != null) {
                mobRuntimeSnapshot.restore(world, entity);
            }
            if (creeperRuntimeSnapshot != null) {
                creeperRuntimeSnapshot.restore(entity);
            }
        }

        /**
         * Both checks read only the "id" string, so they also work on marker snapshots.
         */
        boolean isCreateContraptionEntity() {
            return isCreateContraptionEntityId(nbt.method_10558("id"));
        }

        boolean isValkyrienEntity() {
            return isValkyrienEntityId(nbt.method_10558("id"));
        }
    }

    /**
     * The mob's current target, stored by uuid only, because the target entity itself may be gone
     * or replaced by restore time.
     */
    private static class MobRuntimeSnapshot {
        final UUID targetUuid;

        private MobRuntimeSnapshot(UUID targetUuid) {
            this.targetUuid = targetUuid;
        }

        static MobRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1308 mobEntity) {
                class_1309 target = mobEntity.method_5968();
                return new MobRuntimeSnapshot(target == null ? null : target.method_5667());
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            if (targetUuid != null) {
                nbt.method_25927("TargetUuid", targetUuid);
            }
            return nbt;
        }

        static MobRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new MobRuntimeSnapshot(nbt.method_25928("TargetUuid") ? nbt.method_25926("TargetUuid") : null);
        }

        /**
         * A null target clears the mob's target. Otherwise the world is searched first, then the
         * server. If neither lookup gives a living entity, the mob's current target is left
         * unchanged.
         */
        void restore(class_3218 world, class_1297 entity) {
            if (entity instanceof class_1308 mobEntity) {
                if (targetUuid == null) {
                    mobEntity.method_5980(null);
                } else {
                    class_1297 targetEntity = world.method_14190(targetUuid);
                    if (!(targetEntity instanceof class_1309)) {
                        targetEntity = world.method_8503().method_3760().method_14602(targetUuid);
                    }
                    if (targetEntity instanceof class_1309 target) {
                        mobEntity.method_5980(target);
                    }
                }
            }
        }
    }

    /**
     * Creeper fuse counters, fuse speed and the ignited flag, captured through the accessor and
     * the creeper's own getters.
     */
    private static class CreeperRuntimeSnapshot {
        final int lastFuseTime;
        final int currentFuseTime;
        final int fuseSpeed;
        final boolean ignited;

        private CreeperRuntimeSnapshot(int lastFuseTime, int currentFuseTime, int fuseSpeed, boolean ignited) {
            this.lastFuseTime = lastFuseTime;
            this.currentFuseTime = currentFuseTime;
            this.fuseSpeed = fuseSpeed;
            this.ignited = ignited;
        }

        static CreeperRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1548 creeperEntity) {
                CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
                return new CreeperRuntimeSnapshot(
                        accessor.rollbackResurgence$getLastFuseTime(),
                        accessor.rollbackResurgence$getCurrentFuseTime(),
                        creeperEntity.method_7007(),
                        creeperEntity.method_7000()
                );
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10569("LastFuseTime", lastFuseTime);
            nbt.method_10569("CurrentFuseTime", currentFuseTime);
            nbt.method_10569("FuseSpeed", fuseSpeed);
            nbt.method_10556("Ignited", ignited);
            return nbt;
        }

        static CreeperRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new CreeperRuntimeSnapshot(
                    nbt.method_10550("LastFuseTime"),
                    nbt.method_10550("CurrentFuseTime"),
                    nbt.method_10550("FuseSpeed"),
                    nbt.method_10577("Ignited")
            );
        }

        /**
         * The fuse counters are written directly. Ignition is only ever switched on, never off,
         * and only when the creeper is not already ignited, so it is not triggered a second time.
         */
        void restore(class_1297 entity) {
            if (entity instanceof class_1548 creeperEntity) {
                CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
                accessor.rollbackResurgence$setLastFuseTime(lastFuseTime);
                accessor.rollbackResurgence$setCurrentFuseTime(currentFuseTime);
                creeperEntity.method_7005(fuseSpeed);
                if (ignited && !creeperEntity.method_7000()) {
                    creeperEntity.method_7004();
                }
            }
        }
    }

    private static class WorldContext {
        final Path worldRoot;
        final Path modPath;
        final Path statePath;
        final Path basePath;
        final Path latestPath;
        final Path baseRuntimePath;
        final Path latestRuntimePath;

        final AtomicBoolean snapshotInProgress;

        SnapshotState state;
        RuntimeSnapshot baseRuntimeSnapshot;
        RuntimeSnapshot latestRuntimeSnapshot;
        CompletableFuture<Void> runtimeFlushFuture;

        private WorldContext(Path worldRoot) {
            this.worldRoot = normalizePath(worldRoot);
            this.modPath = this.worldRoot.resolve(MOD_FOLDER);
            this.statePath = this.modPath.resolve(STATE_FILE);
            this.basePath = this.modPath.resolve(SnapshotSlot.BASE.getDirectory());
            this.latestPath = this.modPath.resolve(SnapshotSlot.LATEST.getDirectory());
            this.baseRuntimePath = this.modPath.resolve(BASE_RUNTIME_FILE);
            this.latestRuntimePath = this.modPath.resolve(LATEST_RUNTIME_FILE);
            this.snapshotInProgress = new AtomicBoolean(false);
            this.runtimeFlushFuture = CompletableFuture.completedFuture(null);
            // The paths must be assigned before this, because loadState reads statePath and
            // validation checks the slot directories.
            this.state = loadState();
            validateSnapshotState();
        }

        /**
         * The latest snapshot wins whenever it exists; base is used only without one.
         */
        private RuntimeSnapshot getActiveRuntimeSnapshot() {
            return this.latestRuntimeSnapshot != null ? this.latestRuntimeSnapshot : this.baseRuntimeSnapshot;
        }

        private boolean isAnyRuntimeSnapshotRestoring() {
            return (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.restoring)
                || (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.restoring);
        }

        private void setRuntimeSnapshot(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot) {
            if (snapshotSlot == SnapshotSlot.LATEST) {
                this.latestRuntimeSnapshot = runtimeSnapshot;
            } else {
                this.baseRuntimeSnapshot = runtimeSnapshot;
            }
        }

        private Path getRuntimePath(SnapshotSlot snapshotSlot) {
            return snapshotSlot == SnapshotSlot.LATEST ? this.latestRuntimePath : this.baseRuntimePath;
        }

        // Writes to a temporary sibling file first, then moves it over the target.
        private void writeRuntimeSnapshot(SnapshotSlot snapshotSlot, class_2487 runtimeNbt) throws IOException {
            Files.createDirectories(this.modPath);
            Path runtimePath = getRuntimePath(snapshotSlot);
            // The nanoTime suffix keeps concurrent temp files apart. If the write or move fails,
            // the finally block removes the leftover temp file; after a successful move there is
            // nothing left to delete.
            Path tempRuntimePath = runtimePath.resolveSibling(runtimePath.getFileName().toString() + ".tmp." + System.nanoTime());
            try {
                class_2507.method_30614(runtimeNbt, tempRuntimePath.toFile());
                Files.move(tempRuntimePath, runtimePath, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tempRuntimePath);
            }
        }

        /**
         * Only a successful load replaces the in-memory slot. A missing file or a load error
         * returns null and leaves the slot as it was.
         */
        private RuntimeSnapshot loadRuntimeSnapshot(SnapshotSlot snapshotSlot) {
            Path runtimePath = getRuntimePath(snapshotSlot);
            if (!Files.isRegularFile(runtimePath)) {
                LOGGER.warn("Runtime rollback snapshot is missing at {}; keeping memory snapshot empty", runtimePath);
                return null;
            }
            try {
                class_2487 runtimeNbt = class_2507.method_30613(runtimePath.toFile());
                RuntimeSnapshot runtimeSnapshot = RuntimeSnapshot.fromNbt(runtimeNbt, snapshotSlot);
                setRuntimeSnapshot(snapshotSlot, runtimeSnapshot);
                return runtimeSnapshot;
            } catch (Exception exception) {
                LOGGER.error("Failed to load runtime rollback snapshot {}", runtimePath, exception);
                return null;
            }
        }

        /**
         * Loads only slots the state marks as present and that are not already held in memory, so
         * calling it again does no repeated disk reads.
         */
        private void loadRuntimeSnapshots() {
            if (this.state.hasBaseSnapshot && this.baseRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.BASE);
            }
            if (this.state.hasLatestSnapshot && this.latestRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.LATEST);
            }
        }

        private void persistRuntimeSnapshot(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot) {
            if (runtimeSnapshot == null) {
                return;
            }
            try {
                writeRuntimeSnapshot(snapshotSlot, runtimeSnapshot.toNbt());
                // Cleared only after the file write succeeds, so a failed write is retried on a
                // later flush.
                runtimeSnapshot.dirty = false;
            } catch (Exception exception) {
                LOGGER.error("Failed to persist runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
            }
        }

        /**
         * Serialization errors are logged here and the snapshot stays dirty; only the file write
         * happens on the executor.
         */
        private void persistRuntimeSnapshotAsync(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot, ExecutorService executor) {
            if (runtimeSnapshot == null) {
                return;
            }
            final class_2487 runtimeNbt;
            try {
                runtimeNbt = runtimeSnapshot.toNbt();
            } catch (Exception exception) {
                LOGGER.error("Failed to serialize runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
                return;
            }
            // Dirty is cleared once the NBT is captured on the calling thread, not when the write
            // finishes. Changes made after this point set it again and are picked up by a later
            // flush.
            runtimeSnapshot.dirty = false;
            // Failures of the previous write are swallowed by handle, so one failed write never
            // stops later ones; writes still run one after another in submission order.
            this.runtimeFlushFuture = this.runtimeFlushFuture.handle((__, ___) -> null).thenRunAsync(() -> {
                try {
                    writeRuntimeSnapshot(snapshotSlot, runtimeNbt);
                } catch (Exception exception) {
                    LOGGER.error("Failed to persist runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
                }
            }, executor);
        }

        private void flushDirtyRuntimeSnapshots(ExecutorService executor) {
            // Skips the whole flush while a snapshot is being taken or an earlier write is still
            // pending. Dirty flags stay set, so the next call retries.
            if (this.snapshotInProgress.get() || !this.runtimeFlushFuture.isDone()) {
                return;
            }
            if (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.dirty) {
                persistRuntimeSnapshotAsync(SnapshotSlot.BASE, this.baseRuntimeSnapshot, executor);
            }
            if (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.dirty) {
                persistRuntimeSnapshotAsync(SnapshotSlot.LATEST, this.latestRuntimeSnapshot, executor);
            }
        }

        private void persistRuntimeSnapshots() {
            try {
                // Waits for queued async writes first so an older async write cannot land after,
                // and overwrite, the synchronous writes below.
                this.runtimeFlushFuture.join();
            } catch (Exception ignored) {
                // The in-memory snapshots are still persisted below.
            }
            persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
        }

        /**
         * A missing file, a read or parse error, or JSON that yields null all give a fresh state
         * with no snapshots.
         */
        private SnapshotState loadState() {
            try {
                if (Files.exists(this.statePath)) {
                    String json = Files.readString(this.statePath, StandardCharsets.UTF_8);
                    SnapshotState loaded = GSON.fromJson(json, SnapshotState.class);
                    if (loaded != null) {
                        return loaded;
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Failed to load rollback snapshot state {}", this.statePath, exception);
            }
            return new SnapshotState();
        }

        private void persistState() {
            try {
                Files.createDirectories(this.modPath);
                try (Writer writer = Files.newBufferedWriter(this.statePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(this.state, writer);
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to persist rollback snapshot state {}", this.statePath, exception);
            }
        }

        /**
         * A slot flagged as present whose directory is gone is reset to the empty values, and the
         * state file is rewritten only if something changed.
         */
        private void validateSnapshotState() {
            boolean changed = false;
            if (this.state.hasBaseSnapshot && !Files.isDirectory(this.basePath)) {
                LOGGER.warn("Base rollback snapshot is missing at {}; marking it unavailable", this.basePath);
                this.state.hasBaseSnapshot = false;
                this.state.baseTimestamp = 0L;
                this.state.basePoint = null;
                changed = true;
            }
            if (this.state.hasLatestSnapshot && !Files.isDirectory(this.latestPath)) {
                LOGGER.warn("Latest rollback snapshot is missing at {}; marking it unavailable", this.latestPath);
                this.state.hasLatestSnapshot = false;
                this.state.latestTimestamp = 0L;
                this.state.latestPoint = null;
                changed = true;
            }
            if (changed) {
                persistState();
            }
        }

    }
}
