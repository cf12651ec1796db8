package com.example.returnbydeath;
import com.example.returnbydeath.mixin.PersistentStateManagerAccessor;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> CREATE_CONTRAPTION_ENTITY_IDS = Set.of(
        "create:contraption",
        "create:stationary_contraption",
        "create:gantry_contraption",
        "create:carriage_contraption"
    );

    /**
     * Maps each state object back to its dimension and id. The weak keys let an entry disappear
     * once its state is no longer referenced elsewhere.
     */
    private final Map<class_18, PersistentStateReference> persistentStateReferences = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by manager identity rather than equals, so two distinct managers never share
     * factories.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private MinecraftServer currentServer = null;

    /**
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

    private static class SnapshotPoint {
        /**
         * Kept when the point is built directly instead of through of().
         */
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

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
            SnapshotPoint point = new SnapshotPoint();
            point.dimension = dimension;
            point.x = x;
            point.y = y;
            point.z = z;
            point.yaw = yaw;
            point.pitch = pitch;
            point.capturedAt = capturedAt;
            return point;
        }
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
        return "vs_ship_data".equals(id);
    }

    /**
     * BASE uses "snapshot_0" and LATEST uses "snapshot_1".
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
        if (!"com.simibubi.create.content.kinetics.belt.BeltBlockEntity".equals(blockEntity.getClass().getName())) {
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

    private static class SnapshotCommandContext {
        final MinecraftServer server;
        final class_3222 player;
        final class_3222 anchorPlayer;
        final String executorName;

        private SnapshotCommandContext(MinecraftServer server, class_3222 player, class_3222 anchorPlayer, String executorName) {
            this.server = server;
            this.player = player;
            this.anchorPlayer = anchorPlayer;
            this.executorName = executorName;
        }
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

    private static class SatellaRollbackState {
        long lastRollbackTick;
        int fastRollbackCount;
        boolean forceSpawnOnNextRollback;
        boolean inSpawnChunkPhase;
        class_5321<class_1937> spawnChunkDimension;
        int spawnChunkX;
        int spawnChunkZ;
    }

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

}
