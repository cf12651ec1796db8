package com.example.returnbydeath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5575;

public class WorldSnapshotManager {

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
                        chunkPos.method_8326() - 128,
                        world.method_31607(),
                        chunkPos.method_8328() - 128,
                        chunkPos.method_8327() + 1 + 128,
                        world.method_31600(),
                        chunkPos.method_8329() + 1 + 128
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

}
