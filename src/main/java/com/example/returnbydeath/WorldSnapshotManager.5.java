package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Two fixed slots, each stored under its own directory name. Scheduled world saves always
     * write LATEST.
     */
    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return directory;
        }
    }

    /**
     * Daemon threads, so queued snapshot writes never keep the JVM alive at shutdown. Threads are
     * created on demand and reused while idle.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "return-by-death-io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds at most one pending save per player UUID. A later schedule for the same player
     * replaces the earlier one.
     */
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending world save. A new schedule overwrites it, including its due tick.
     */
    private PendingWorldSnapshotSave pendingWorldSnapshotSave;
    private long lastPostRollbackAutoSaveCompletedTick;
    private long serverTicks;

    /**
     * Set once, so the shipyard warning is logged a single time per JVM rather than on every
     * block.
     */
    private static volatile boolean valkyrienSkiesShipyardFailureLogged;
    private static Method valkyrienIsBlockInShipyardMethod;
    private static Method valkyrienIsChunkInShipyardMethod;

    /**
     * Resolves the method lazily and caches it in a static field. Class.forName throws when
     * Valkyrien Skies is not loaded, and the caller must handle that.
     */
    private static Method getValkyrienIsBlockInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsBlockInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            valkyrienIsBlockInShipyardMethod = vsGameUtilsClass.getMethod("isBlockInShipyard", class_1937.class, class_2338.class);
        }
        return valkyrienIsBlockInShipyardMethod;
    }

    private static Method getValkyrienIsChunkInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsChunkInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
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
        if (this.serverTicks - this.lastPostRollbackAutoSaveCompletedTick < 100L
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
        if (blockEntity == null || !"com.simibubi.create.content.kinetics.belt.BeltBlockEntity".equals(blockEntity.getClass().getName())) {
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
}
