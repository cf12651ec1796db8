package com.example.returnbydeath;
import com.example.returnbydeath.mixin.StatHandlerAccessor;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2783;
import net.minecraft.class_2985;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.class_3445;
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

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return directory;
        }
    }

    private static class SnapshotPoint {
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * capturedAt is left at 0 here and is set only by callers.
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

    // 判定某个位置是否位于巫蛊香气召怪范围内。
    public boolean isWithinWitchFragranceSpawnRange(class_3218 world, class_2338 pos) {
        // Measure from the block centre so the ±50 test is symmetric around the block.
        double x = (double) pos.method_10263() + 0.5D;
        double y = (double) pos.method_10264() + 0.5D;
        double z = (double) pos.method_10260() + 0.5D;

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
        int bonusTenths = Math.max(0, layers / 10 - 1);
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
            if (playerX + 50.0D < minX || playerX - 50.0D > maxX
                    || playerZ + 50.0D < minZ || playerZ - 50.0D > maxZ) {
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
        return Math.abs(player.method_23317() - x) <= 50.0D
                && Math.abs(player.method_23318() - y) <= 50.0D
                && Math.abs(player.method_23321() - z) <= 50.0D;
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
        if (currentEffect != null && currentEffect.method_5578() == amplifier && currentEffect.method_5584() > 40) {
            return;
        }
        entity.method_6092(new class_1293(
                effect,
                60,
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
            java.nio.file.Path file = server.method_27050(class_5218.field_24180).resolve(player.method_5667() + ".json");
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, advancementsJson, StandardCharsets.UTF_8);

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
            java.util.List<class_3445<?>> previousStats = new ArrayList<>(statMap.keySet());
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
        java.nio.file.Path playerDataPath = context.basePath.resolve("playerdata")
                .resolve(player.method_5667() + ".dat");
        if (!java.nio.file.Files.isRegularFile(playerDataPath)) {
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
        java.nio.file.Path snapshotPath = getSnapshotPath(context, snapshot.slot);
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

    private java.nio.file.Path getSnapshotPath(WorldContext context, SnapshotSlot slot) {
        return slot == SnapshotSlot.BASE ? context.basePath : context.latestPath;
    }

    private void restoreOfflinePlayerDirectory(java.nio.file.Path snapshotPath, java.nio.file.Path worldRoot,
                                               String directoryName, Set<UUID> onlinePlayers) {
        java.nio.file.Path sourceDirectory = snapshotPath.resolve(directoryName);
        java.nio.file.Path targetDirectory = worldRoot.resolve(directoryName);

        if (!java.nio.file.Files.isDirectory(sourceDirectory)) {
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

    private void deleteOfflinePlayerFiles(java.nio.file.Path directory, Set<UUID> onlinePlayers) throws java.io.IOException {
        if (!java.nio.file.Files.isDirectory(directory)) {
            return;
        }

        try (Stream<java.nio.file.Path> pathStream = java.nio.file.Files.walk(directory)) {
            List<java.nio.file.Path> files = pathStream
                    .filter(java.nio.file.Files::isRegularFile)
                    .collect(Collectors.toList());

            for (java.nio.file.Path file : files) {
                Optional<UUID> playerUuid = getPlayerUuidFromFileName(file);
                // Files whose names do not start with a UUID are never deleted.
                if (playerUuid.isPresent() && !onlinePlayers.contains(playerUuid.get())) {
                    java.nio.file.Files.deleteIfExists(file);
                }
            }
        }
    }

    private void copyOfflinePlayerFiles(java.nio.file.Path sourceDirectory, java.nio.file.Path targetDirectory,
                                        Set<UUID> onlinePlayers) throws java.io.IOException {
        try (Stream<java.nio.file.Path> pathStream = java.nio.file.Files.walk(sourceDirectory)) {
            List<java.nio.file.Path> files = pathStream
                    .filter(java.nio.file.Files::isRegularFile)
                    .collect(Collectors.toList());

            for (java.nio.file.Path sourceFile : files) {
                Optional<UUID> playerUuid = getPlayerUuidFromFileName(sourceFile);
                // Only files named after an offline player's UUID are copied. Subdirectory
                // structure is kept through the relative path.
                if (playerUuid.isEmpty() || onlinePlayers.contains(playerUuid.get())) {
                    continue;
                }

                java.nio.file.Path relativePath = sourceDirectory.relativize(sourceFile);
                java.nio.file.Path targetFile = targetDirectory.resolve(relativePath);
                java.nio.file.Files.createDirectories(targetFile.getParent());
                java.nio.file.Files.copy(
                        sourceFile,
                        targetFile,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
                );
            }
        }
    }

    private void restoreOfflineRuntimePlayerData(WorldContext context, RuntimeSnapshot snapshot, Set<UUID> onlinePlayers) {
        java.nio.file.Path playerDataDirectory = context.worldRoot.resolve("playerdata");
        for (PlayerSnapshot playerSnapshot : snapshot.players.values()) {
            if (onlinePlayers.contains(playerSnapshot.uuid)) {
                // Online players are skipped because their data is restored live by restorePlayer.
                continue;
            }

            try {
                java.nio.file.Files.createDirectories(playerDataDirectory);
                class_2487 playerNbt = playerSnapshot.nbt.method_10553();
                sanitizePlayerNbt(playerNbt);
                class_2507.method_30614(playerNbt, playerDataDirectory.resolve(playerSnapshot.uuid + ".dat").toFile());
            } catch (Exception exception) {
                LOGGER.error("Failed to restore offline playerdata for {}", playerSnapshot.uuid, exception);
            }
        }
    }

    private Optional<UUID> getPlayerUuidFromFileName(java.nio.file.Path file) {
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
}
