package com.example.returnbydeath;

import com.example.returnbydeath.mixin.ServerEntityManagerAccessor;
import com.example.returnbydeath.mixin.ServerWorldEntityManagerAccessor;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_5579;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Entries are polled and put back on every tick pass, so a concurrent queue is used. The map
     * is keyed by dimension plus packed position, so stabilizing the same controller again
     * replaces its entry and restarts its countdown instead of adding a second one.
     */
    private final Queue<PendingCreateContraptionCleanup> pendingCreateContraptionCleanups = new ConcurrentLinkedQueue<>();
    private final Map<String, PendingStoppedCreateContraptionStabilization> pendingStoppedCreateContraptionStabilizations = new ConcurrentHashMap<>();

    /**
     * One deferred duplicate-block cleanup for a single dimension. It holds entity UUIDs with
     * their chunks plus search boxes, and it is rerun until remainingTicks reaches 0.
     */
    private static class PendingCreateContraptionCleanup {
        final class_5321<class_1937> dimension;
        final Map<UUID, class_1923> entityChunks;
        final List<class_238> boxes;
        int remainingTicks;

        private PendingCreateContraptionCleanup(class_5321<class_1937> dimension, Map<UUID, class_1923> entityChunks, List<class_238> boxes, int remainingTicks) {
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

        private PendingStoppedCreateContraptionStabilization(class_5321<class_1937> dimension, class_2338 pos, int remainingTicks) {
            this.dimension = dimension;
            this.pos = pos;
            this.remainingTicks = remainingTicks;
        }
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
                new PendingStoppedCreateContraptionStabilization(world.method_27983(), pos.method_10062(), 40));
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
            PendingCreateContraptionCleanup cleanup = createCreateContraptionCleanup(world, dimensionSnapshot, 20);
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
                List.of(box.method_1014(128.0)),
                20);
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
            boxes.add(dimensionSnapshot.entityBox.method_1014(128.0));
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

}
