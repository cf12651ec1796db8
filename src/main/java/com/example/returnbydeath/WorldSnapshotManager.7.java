package com.example.returnbydeath;

import com.example.returnbydeath.mixin.EntityRemovedAccessor;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.class_1267;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_1541;
import net.minecraft.class_1588;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.class_5483;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The threads are daemon threads, so queued I/O tasks never keep the JVM from exiting. The
     * cached pool adds threads as tasks arrive.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "return-by-death-io");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();

    /**
     * Gravity and velocity of a restored entity, held back for a few ticks and then put back.
     */
    private static class PendingEntityStabilization {
        final class_5321<class_1937> dimension;
        final UUID entityUuid;
        final class_243 originalVelocity;
        final boolean originalNoGravity;
        int remainingTicks;

        private PendingEntityStabilization(class_5321<class_1937> dimension, UUID entityUuid,
                                          class_243 originalVelocity, boolean originalNoGravity, int remainingTicks) {
            this.dimension = dimension;
            this.entityUuid = entityUuid;
            this.originalVelocity = originalVelocity;
            this.originalNoGravity = originalNoGravity;
            this.remainingTicks = remainingTicks;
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
            world.method_27983(), entity.method_5667(), originalVelocity, entity.method_5740(), 2));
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
            int radius = 12 + layers - 1;
            int followRangeAmplifier = Math.max(0, radius - 1);
            // This is negative below 10 layers, so buffs start at 10 layers with amplifier 0 and
            // stop rising at 49 from 500 layers on. The radius has no cap.
            int buffAmplifier = Math.min(layers / 10, 50) - 1;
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
                player.method_23317() - 50.0D,
                player.method_23318() - 50.0D,
                player.method_23321() - 50.0D,
                player.method_23317() + 50.0D,
                player.method_23318() + 50.0D,
                player.method_23321() + 50.0D);
            int nearbyHostiles = world.method_18023(class_5575.method_31795(class_1588.class), checkBox,
                entity -> entity.method_5805() && !entity.method_31481()).size();
            // With 16 or more live hostiles in the box, no spawn is tried. The box reaches 50
            // blocks each way on every axis.
            if (nearbyHostiles >= 16) {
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
                world.method_30771((class_1297) mobEntity);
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
        class_3222 closestPlayer = (class_3222)world.method_18459((double)pos.method_10263() + 0.5D, (double)pos.method_10264(), (double)pos.method_10260() + 0.5D, -1.0D, false);
        if (closestPlayer == null) {
            return "no_closest_player";
        }
        double playerDistanceSq = closestPlayer.method_5649((double)pos.method_10263() + 0.5D, (double)pos.method_10264(), (double)pos.method_10260() + 0.5D);
        if (playerDistanceSq <= 24.0D * 24.0D) {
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
        } else if (!class_1317.method_20638(entityType, world, (class_3730)class_3730.field_16459, pos, world.method_8409())) {
            return "spawn_restriction_failed";
        }
        if (!world.method_18026(entityType.method_17683((double)pos.method_10263() + 0.5D, (double)pos.method_10264(), (double)pos.method_10260() + 0.5D))) {
            return "space_not_empty";
        }
        return null;
    }

    private boolean canHostileSpawnIgnoringDaylight(class_1299<?> type, class_3218 world, class_2338 pos) {
        return class_1588.method_20681(type, (class_5425)world, (class_3730)class_3730.field_16459, pos, world.method_8409());
    }

    /**
     * Up to 4 tries, each with X and Z offsets uniform in -50..50 and Y taken from the field_13203
     * heightmap. Returns null after 4 rejections, so that pass spawns nothing.
     */
    private class_2338 findWitchFragranceDaylightSpawnPos(class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 playerPos = player.method_24515();
        for (int attempt = 0; attempt < 4; attempt++) {
            int x = playerPos.method_10263() + world.method_8409().method_43048(101)
                - 50;
            int z = playerPos.method_10260() + world.method_8409().method_43048(101)
                - 50;
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, y, z);
            if (!isWithinWitchFragranceSpawnRange(player, x + 0.5D, y + 0.5D, z + 0.5D)) {
                continue;
            }
            if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
                continue;
            }
            class_3222 nearestPlayer = (class_3222)world.method_18459((double)x + 0.5D, (double)y, (double)z + 0.5D, -1.0D, false);
            // The distance is measured to the nearest class_3222, which need not be the given
            // player.
            if (nearestPlayer == null
                || nearestPlayer.method_5649((double)x + 0.5D, (double)y, (double)z + 0.5D) <= 24.0D * 24.0D) {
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

}
