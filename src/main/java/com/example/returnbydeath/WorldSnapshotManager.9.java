package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_26;
import net.minecraft.class_2668;
import net.minecraft.class_2703;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;
        SnapshotSlot(String directory) {this.directory = directory;}
        public String getDirectory() {return directory;}
    }

    private static class SnapshotPoint {
        /**
         * Defaults to the overworld; capturedAt stays 0 until updateStateForSlot stamps it.
         */
        String dimension = "minecraft:overworld"; double x; double y; double z; float yaw; float pitch; long capturedAt;
        static SnapshotPoint of(class_3222 player) {
            SnapshotPoint p = new SnapshotPoint(); class_243 pos = player.method_19538();
            p.dimension = player.method_37908().method_27983().method_29177().toString();
            p.x = pos.field_1352; p.y = pos.field_1351; p.z = pos.field_1350; p.yaw = player.method_36454(); p.pitch = player.method_36455(); return p;
        }
        SnapshotPoint copy() {SnapshotPoint c = new SnapshotPoint(); c.dimension = dimension; c.x = x; c.y = y; c.z = z; c.yaw = yaw; c.pitch = pitch; c.capturedAt = capturedAt; return c;}
    }

    private static class PendingPlayerRollbackStabilization {
        final class_5321<class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(
                class_5321<class_1937> dimension,
                UUID playerUuid,
                SnapshotPoint point,
                int remainingTicks
        ) {
            this.dimension = dimension;
            this.playerUuid = playerUuid;
            this.point = point;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class RollbackEntityFreeze {
        final class_5321<class_1937> dimension;
        double x;
        double y;
        double z;
        long expiresAtTick;

        private RollbackEntityFreeze(
                class_5321<class_1937> dimension,
                double x,
                double y,
                double z,
                long expiresAtTick
        ) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.expiresAtTick = expiresAtTick;
        }

        private double squaredDistanceTo(double px, double py, double pz) {
            double dx = px - this.x;
            double dy = py - this.y;
            double dz = pz - this.z;
            return dx * dx + dy * dy + dz * dz;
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

    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();
    private final Queue<PendingCreateContraptionCleanup> pendingCreateContraptionCleanups = new ConcurrentLinkedQueue<>();
    private final Map<String, PendingStoppedCreateContraptionStabilization> pendingStoppedCreateContraptionStabilizations = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<>();
    private final List<RollbackEntityFreeze> activeRollbackEntityFreezes = new ArrayList<>();
    /**
     * Weak keys let a state's entry vanish once the state object is unreachable; the wrapper
     * synchronizes access.
     */
    private final Map<class_18, PersistentStateReference> persistentStateReferences = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Managers are matched by identity, not equals.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private final Map<UUID, SatellaRollbackState> satellaRollbackStates = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private MinecraftServer currentServer = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    /**
     * Long.MIN_VALUE marks that no sleep snapshot has been scheduled yet; onServerStopped resets
     * it to that value.
     */
    private long lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    private long serverTicks = 0L;

    private boolean immersivePortalsTeleportMethodResolved;
    private boolean immersivePortalsTeleportFailureLogged;
    private Method immersivePortalsTeleportEntityMethod;

    /**
     * Pos holds x, y, z as doubles and Rotation holds yaw then pitch as floats, which is the order
     * line 64 reads them in.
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
        ReturnByDeathMod.freezeInput(player, 8);
        PendingPlayerRollbackStabilization stabilization = new PendingPlayerRollbackStabilization(
                dimension,
                player.method_5667(),
                point.copy(),
                5
        );
        // Replaces any stabilization already pending for this player; the point is copied so later
        // changes to the caller's point cannot move the target.
        this.pendingPlayerRollbackStabilizations.put(player.method_5667(), stabilization);
        this.beginRollbackEntityFreeze(dimension, point);
        stabilizeRolledBackPlayer(player.method_5682(), player, stabilization);
    }

    private void beginRollbackEntityFreeze(class_5321<class_1937> dimension, SnapshotPoint point) {
        // A freeze lasts 20 server ticks from the moment it is begun or refreshed.
        long expiresAtTick = this.serverTicks + 20L;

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
            if (freeze.squaredDistanceTo(x, y, z) <= 32.0D * 32.0D) {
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
        if (!FabricLoader.getInstance().isModLoaded("imm_ptl_core")) {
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
            Class<?> portalApiClass = Class.forName("qouteall.imm_ptl.core.api.PortalAPI");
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

}
