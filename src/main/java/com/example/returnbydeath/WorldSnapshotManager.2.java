package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int SATELLA_FAST_ROLLBACK_WINDOW_TICKS = 100;
    private static final int SATELLA_FINAL_ROLLBACK_THRESHOLD = 5;
    private static final int SATELLA_FINAL_ROLLBACK_ALL_ONLINE_PLAYERS_THRESHOLD = 10;

    /**
     * The queue and sets are concurrent collections. activeRollbackPlayers holds players whose
     * rollback is queued or running.
     */
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private final Map<UUID, SatellaRollbackState> satellaRollbackStates = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    private long serverTicks = 0L;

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
            if (this.serverTicks % 600L == 0L) {
                flushDirtyRuntimeSnapshots();
            }
            if (this.serverTicks % 20L == 0L) {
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

            double stressIncrease = ReturnByDeathMod.consumeDeathRollbackStressIncrease(player, 1.0D);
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
     * BASE lives in snapshot_0 and LATEST in snapshot_1.
     */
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
}
