package com.example.returnbydeath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_26;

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
     * The threads are daemons, so queued writes do not keep the JVM alive at shutdown. The cached
     * pool starts a new thread whenever none is idle.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "return-by-death-io");
        t.setDaemon(true);
        return t;
    });

    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();
    private final Queue<PendingCreateContraptionCleanup> pendingCreateContraptionCleanups = new ConcurrentLinkedQueue<>();
    private final Map<String, PendingStoppedCreateContraptionStabilization> pendingStoppedCreateContraptionStabilizations = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<>();
    private final List<RollbackEntityFreeze> activeRollbackEntityFreezes = new ArrayList<>();
    /**
     * Weak keys let entries drop once a persistent state object is no longer strongly reachable.
     * WeakHashMap is not thread-safe, hence the synchronized wrapper.
     */
    private final Map<net.minecraft.class_18, PersistentStateReference> persistentStateReferences
            = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys are compared by reference, not equals(), so each class_26 instance keeps its own
     * factory map.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends net.minecraft.class_18>>> persistentStateFactories
            = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private final Map<UUID, SatellaRollbackState> satellaRollbackStates = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private net.minecraft.server.MinecraftServer currentServer = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    /**
     * Long.MIN_VALUE never equals a real tick count, so the first call is never skipped, even at
     * tick 0.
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
    private boolean isRollbackSupportedServer(net.minecraft.server.MinecraftServer server) {
        return server != null;
    }

    // Dedicated servers and sessions with more than one player roll back everyone online.
    private boolean shouldRollbackAllOnlinePlayers(net.minecraft.server.MinecraftServer server) {
        // method_14571 is queried on each call, so the answer follows the current player count.
        return server.method_3816() || server.method_3760().method_14571().size() > 1;
    }

    public void onPlayerJoin(net.minecraft.class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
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

    private void primeLatestSnapshotIfAbsent(net.minecraft.class_3222 player) {
        // The player may have left by the time the BASE capture finishes.
        if (player == null || player.method_31481()) {
            return;
        }
        net.minecraft.server.MinecraftServer server = player.method_5682();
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

    private void warnValkyrienSkiesReloadDriveIssue(net.minecraft.class_3222 player) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        String version = FabricLoader.getInstance().getModContainer(VALKYRIEN_SKIES_MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        ServerMessages.sendChat(player, ServerMessages.Key.VALKYRIEN_SKIES_WARNING, version);
    }

    public void onBedBlockUsed(net.minecraft.class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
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

    public void onSleepTimeResetAllowed(net.minecraft.class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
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

    private void ensurePlayerSnapshotForActiveSnapshot(WorldContext context, net.minecraft.class_3222 player) {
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
    public boolean onAllowDeath(net.minecraft.class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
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
            List<net.minecraft.class_3222> players = new ArrayList<>(server.method_3760().method_14571());
            Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
            List<UUID> playerUuids = new ArrayList<>();
            for (net.minecraft.class_3222 serverPlayer : players) {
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
                    Map.of(player.method_5667(), getWitchFragranceAmplifier(player)),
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
        net.minecraft.class_5321<net.minecraft.class_1937> spawnChunkDimension;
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
     * countdown.
     */
    private static class PendingEntityStabilization {
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        final UUID entityUuid;
        final net.minecraft.class_243 originalVelocity;
        final boolean originalNoGravity;
        int remainingTicks;

        private PendingEntityStabilization(net.minecraft.class_5321<net.minecraft.class_1937> dimension,
                                          UUID entityUuid,
                                          net.minecraft.class_243 originalVelocity,
                                          boolean originalNoGravity,
                                          int remainingTicks) {
            this.dimension = dimension;
            this.entityUuid = entityUuid;
            this.originalVelocity = originalVelocity;
            this.originalNoGravity = originalNoGravity;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingCreateContraptionCleanup {
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        final Map<UUID, net.minecraft.class_1923> entityChunks;
        final List<net.minecraft.class_238> boxes;
        int remainingTicks;

        private PendingCreateContraptionCleanup(net.minecraft.class_5321<net.minecraft.class_1937> dimension,
                                               Map<UUID, net.minecraft.class_1923> entityChunks,
                                               List<net.minecraft.class_238> boxes,
                                               int remainingTicks) {
            this.dimension = dimension;
            // Defensive copies, so later changes to the caller's collections do not reach the
            // cleanup. LinkedHashMap keeps the caller's insertion order.
            this.entityChunks = new LinkedHashMap<>(entityChunks);
            this.boxes = new ArrayList<>(boxes);
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingStoppedCreateContraptionStabilization {
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        final net.minecraft.class_2338 pos;
        int remainingTicks;

        private PendingStoppedCreateContraptionStabilization(net.minecraft.class_5321<net.minecraft.class_1937> dimension,
                                                             net.minecraft.class_2338 pos,
                                                             int remainingTicks) {
            this.dimension = dimension;
            this.pos = pos;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingPlayerRollbackStabilization {
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(net.minecraft.class_5321<net.minecraft.class_1937> dimension,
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
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        double x;
        double y;
        double z;
        long expiresAtTick;

        private RollbackEntityFreeze(net.minecraft.class_5321<net.minecraft.class_1937> dimension,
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
     */
    private static class PersistentStateReference {
        final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
        final String id;

        private PersistentStateReference(net.minecraft.class_5321<net.minecraft.class_1937> dimension, String id) {
            this.dimension = dimension;
            this.id = id;
        }
    }
}
