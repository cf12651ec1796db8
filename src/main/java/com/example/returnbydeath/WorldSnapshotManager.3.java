package com.example.returnbydeath;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import net.minecraft.class_1263;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public class WorldSnapshotManager {
    /**
     * Daemon threads, so a pending snapshot copy does not keep the JVM alive.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "return-by-death-io");
        t.setDaemon(true);
        return t;
    });

    // Track who is currently performing a rollback
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keyed by manager identity, not equals. The map is synchronized, but computeIfAbsent plus
     * putIfAbsent still needs the outer lock to act as one step.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    private long serverTicks = 0;

    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return this.directory;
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
                // The old target is moved aside to the .tmp name and synced into, then moved back
                // over the target. A .tmp left by an earlier failed run is deleted first. If the
                // copy fails, the previous contents stay under .tmp and the slot's state is not
                // updated.
                Path temp = context.modPath.resolve(target.getFileName().toString() + ".tmp");
                if (Files.exists(temp)) {
                    deleteDirectoryRecursively(temp);
                }
                if (Files.exists(target)) {
                    Files.move(target, temp);
                }
                syncDirectory(source, temp, exclusions);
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
        int strongLayers = Math.max(1, getWitchFragranceAmplifier(player) + 1);
        int amplifier = Math.min(strongLayers, 5);
        int durationTicks;
        if (strongLayers <= 5) {
            durationTicks = 20;
        } else {
            int weakRepeats = strongLayers - 5;
            durationTicks = Math.min(600, (weakRepeats + 1) * 20);
        }
        player.method_6092(new class_1293(class_1294.field_5916, durationTicks, amplifier - 1, false, false, true));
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
        final long CHAIN_WINDOW_TICKS = 200L;

        if (lastDeathRollbackTick != null && now - lastDeathRollbackTick <= CHAIN_WINDOW_TICKS) {
            ChainedDeathRollbackPenalty penalty = chainedDeathRollbackHealthPenalties.get(playerUuid);
            if (penalty == null || penalty.expiresAtTick <= now) {
                penalty = new ChainedDeathRollbackPenalty(0, now);
                chainedDeathRollbackHealthPenalties.put(playerUuid, penalty);
            }

            penalty.stacks++;
            penalty.expiresAtTick = now + CHAIN_WINDOW_TICKS;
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

    private static class ChainedDeathRollbackPenalty {
        int stacks;
        long expiresAtTick;

        private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
            this.stacks = stacks;
            this.expiresAtTick = expiresAtTick;
        }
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
         * Unlike getActiveSlot, LATEST counts here only when its point is non-null; otherwise the
         * base point is returned.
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
         * Defaults to the overworld when not set from a player.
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

}
