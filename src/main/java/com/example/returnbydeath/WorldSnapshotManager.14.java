package com.example.returnbydeath;

import com.example.returnbydeath.mixin.CreeperEntityAccessor;
import com.example.returnbydeath.mixin.EnderDragonFightAccessor;
import com.example.returnbydeath.mixin.RaidManagerAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1548;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_233;
import net.minecraft.class_2338;
import net.minecraft.class_234;
import net.minecraft.class_236;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2668;
import net.minecraft.class_2680;
import net.minecraft.class_2761;
import net.minecraft.class_2876;
import net.minecraft.class_2881;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3765;
import net.minecraft.class_3767;
import net.minecraft.class_5268;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Nested snapshot types that each capture part of a world, write it to NBT, read it back from NBT,
 * and where needed apply it to a live world again.
 */
public class WorldSnapshotManager {

    /**
     * World-level state: the clock, weather, wandering trader fields, scheduled events, raid data
     * and the dragon fight. toNbt and fromNbt use the same key names, so a key renamed in one must
     * be renamed in the other.
     */
    private static class WorldStateSnapshot {
        final long time;
        final long timeOfDay;
        final boolean raining;
        final int rainTime;
        final boolean thundering;
        final int thunderTime;
        final int clearWeatherTime;
        final int wanderingTraderSpawnDelay;
        final int wanderingTraderSpawnChance;
        final UUID wanderingTraderId;
        final class_2499 scheduledEvents;
        final class_2487 raidManagerNbt;
        final class_2487 enderDragonFightNbt;

        private WorldStateSnapshot(
                long time,
                long timeOfDay,
                boolean raining,
                int rainTime,
                boolean thundering,
                int thunderTime,
                int clearWeatherTime,
                int wanderingTraderSpawnDelay,
                int wanderingTraderSpawnChance,
                UUID wanderingTraderId,
                class_2499 scheduledEvents,
                class_2487 raidManagerNbt,
                class_2487 enderDragonFightNbt
        ) {
            this.time = time;
            this.timeOfDay = timeOfDay;
            this.raining = raining;
            this.rainTime = rainTime;
            this.thundering = thundering;
            this.thunderTime = thunderTime;
            this.clearWeatherTime = clearWeatherTime;
            this.wanderingTraderSpawnDelay = wanderingTraderSpawnDelay;
            this.wanderingTraderSpawnChance = wanderingTraderSpawnChance;
            this.wanderingTraderId = wanderingTraderId;
            this.scheduledEvents = scheduledEvents;
            this.raidManagerNbt = raidManagerNbt;
            this.enderDragonFightNbt = enderDragonFightNbt;
        }

        static WorldStateSnapshot capture(class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            return new WorldStateSnapshot(
                    properties.method_188(),
                    properties.method_217(),
                    properties.method_156(),
                    properties.method_190(),
                    properties.method_203(),
                    properties.method_145(),
                    properties.method_155(),
                    properties.method_18038(),
                    properties.method_18039(),
                    properties.method_35506(),
                    properties.method_143().method_982().method_10612(),
                    world.method_19495().method_75(new class_2487()).method_10553(),
                    captureEnderDragonFightNbt(world)
            );
        }

        /**
         * Returns null when the world has no fight, when encoding fails, or when the result is not
         * a compound. toNbt then leaves out the "EnderDragonFight" key.
         */
        private static class_2487 captureEnderDragonFightNbt(class_3218 world) {
            class_2881 fight = world.method_29198();
            if (fight == null) {
                return null;
            }
            class_2520 encoded = class_2881.class_8576.field_44945
                    .encodeStart(class_2509.field_11560, fight.method_12530())
                    .result()
                    .orElse(null);
            return encoded instanceof class_2487 compound ? compound.method_10553() : null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Time", time);
            nbt.method_10544("TimeOfDay", timeOfDay);
            nbt.method_10556("Raining", raining);
            nbt.method_10569("RainTime", rainTime);
            nbt.method_10556("Thundering", thundering);
            nbt.method_10569("ThunderTime", thunderTime);
            nbt.method_10569("ClearWeatherTime", clearWeatherTime);
            nbt.method_10569("WanderingTraderSpawnDelay", wanderingTraderSpawnDelay);
            nbt.method_10569("WanderingTraderSpawnChance", wanderingTraderSpawnChance);
            // Optional keys are written only when they have a value. fromNbt checks for them and
            // restores null when they are missing.
            if (wanderingTraderId != null) {
                nbt.method_25927("WanderingTraderId", wanderingTraderId);
            }
            nbt.method_10566("ScheduledEvents", scheduledEvents.method_10612());
            nbt.method_10566("RaidManager", raidManagerNbt.method_10553());
            if (enderDragonFightNbt != null) {
                nbt.method_10566("EnderDragonFight", enderDragonFightNbt.method_10553());
            }
            return nbt;
        }

        static WorldStateSnapshot fromNbt(class_2487 nbt) {
            UUID wanderingTraderId = nbt.method_25928("WanderingTraderId")
                    ? nbt.method_25926("WanderingTraderId")
                    : null;
            // 10 is the NBT compound tag type, so a key holding any other tag type is treated as
            // absent.
            class_2487 enderDragonFightNbt = nbt.method_10573("EnderDragonFight", 10)
                    ? nbt.method_10562("EnderDragonFight").method_10553()
                    : null;
            return new WorldStateSnapshot(
                    nbt.method_10537("Time"),
                    nbt.method_10537("TimeOfDay"),
                    nbt.method_10577("Raining"),
                    nbt.method_10550("RainTime"),
                    nbt.method_10577("Thundering"),
                    nbt.method_10550("ThunderTime"),
                    nbt.method_10550("ClearWeatherTime"),
                    nbt.method_10550("WanderingTraderSpawnDelay"),
                    nbt.method_10550("WanderingTraderSpawnChance"),
                    wanderingTraderId,
                    nbt.method_10554("ScheduledEvents", 10).method_10612(),
                    nbt.method_10562("RaidManager").method_10553(),
                    enderDragonFightNbt
            );
        }

        /**
         * Order matters here. Time and time of day are written into the world before syncToPlayers
         * runs, because syncToPlayer reads them back from the player's live world rather than from
         * this snapshot. Players are synced last so they are sent the restored values.
         */
        void restore(MinecraftServer server, class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            properties.method_29034(time);
            world.method_29199(timeOfDay);
            // This call takes the clear timer, rain timer and both flags but not the thunder
            // timer, which is set on the next line.
            world.method_27910(clearWeatherTime, rainTime, raining, thundering);
            properties.method_173(thunderTime);
            properties.method_18041(wanderingTraderSpawnDelay);
            properties.method_18042(wanderingTraderSpawnChance);
            // Passing null is expected when the snapshot recorded no trader id.
            properties.method_18040(wanderingTraderId);
            restoreScheduledEvents(properties.method_143(), scheduledEvents);
            restoreRaids(world, raidManagerNbt);
            restoreEnderDragonFight(world);
            syncToPlayers(world);
        }

        /**
         * Each early return leaves the current fight as it is: no saved data, no fight in this
         * world, or saved data that fails to parse.
         */
        private void restoreEnderDragonFight(class_3218 world) {
            if (enderDragonFightNbt == null) {
                return;
            }
            class_2881 fight = world.method_29198();
            if (fight == null) {
                return;
            }
            class_2881.class_8576 data = class_2881.class_8576.field_44945
                    .parse(class_2509.field_11560, enderDragonFightNbt)
                    .result()
                    .orElse(null);
            if (data == null) {
                return;
            }

            EnderDragonFightAccessor accessor = (EnderDragonFightAccessor) fight;
            accessor.rollbackResurgence$setPreviouslyKilled(data.comp_1542());
            accessor.rollbackResurgence$setDragonKilled(data.comp_1541());
            accessor.rollbackResurgence$setDoLegacyCheck(data.comp_1540());
            accessor.rollbackResurgence$setDragonUuid(data.comp_1544().orElse(null));
            accessor.rollbackResurgence$setExitPortalLocation(data.comp_1545().orElse(null));
            // The list is cleared and refilled in place because the accessor returns the live list
            // and has no setter for it. If the saved data has no list, it stays empty.
            List<Integer> gateways = accessor.rollbackResurgence$getGateways();
            gateways.clear();
            data.comp_1546().ifPresent(gateways::addAll);
            // There are only two outcomes: a fixed spawn state when the saved flag is true, and
            // null otherwise.
            accessor.rollbackResurgence$setDragonSpawnState(data.comp_1543() ? class_2876.field_13097 : null);
        }

        /**
         * Time values come from the player's current world, while weather comes from this
         * snapshot. The weather values are always sent as exactly 0 or 1.
         */
        void syncToPlayer(class_3222 player) {
            player.field_13987.method_14364(new class_2761(
                    player.method_51469().method_8510(),
                    player.method_51469().method_8532(),
                    player.method_51469().method_8450().method_8355(class_1928.field_19396)
            ));
            player.field_13987.method_14364(new class_2668(raining ? class_2668.field_25646 : class_2668.field_25647, 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25652, raining ? 1.0F : 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25653, thundering ? 1.0F : 0.0F));
        }

        private void syncToPlayers(class_3218 world) {
            for (class_3222 player : world.method_18456()) {
                syncToPlayer(player);
            }
        }

        /**
         * Makes the timer match the snapshot exactly. Events added after capture are removed and
         * the saved ones are added again.
         */
        private static void restoreScheduledEvents(class_236<MinecraftServer> timer, class_2499 eventsNbt) {
            // The names are copied into a new list first so that removing events does not change
            // the collection being iterated.
            List<String> currentEventNames = new ArrayList<>(timer.method_22592());
            for (String eventName : currentEventNames) {
                timer.method_22593(eventName);
            }

            for (int i = 0; i < eventsNbt.size(); i++) {
                class_2487 eventNbt = eventsNbt.method_10602(i);
                class_234<MinecraftServer> callback = class_233.field_1306.method_972(eventNbt.method_10562("Callback"));
                // An event whose "Callback" compound cannot be turned back into a callback is
                // dropped without any error.
                if (callback != null) {
                    timer.method_985(eventNbt.method_10558("Name"), eventNbt.method_10537("TriggerTime"), callback);
                }
            }
        }

        /**
         * Raid contents are moved into the world's existing manager rather than replacing the
         * manager, so anything holding the current instance still sees the same object. The
         * temporary manager built from the saved NBT is used only as a source of parsed raids.
         */
        private static void restoreRaids(class_3218 world, class_2487 raidManagerNbt) {
            class_3767 currentRaidManager = world.method_19495();
            class_3767 restoredRaidManager = class_3767.method_77(world, raidManagerNbt.method_10553());
            RaidManagerAccessor currentAccessor = (RaidManagerAccessor) currentRaidManager;
            RaidManagerAccessor restoredAccessor = (RaidManagerAccessor) restoredRaidManager;
            Map<Integer, class_3765> currentRaids = currentAccessor.rollbackResurgence$getRaids();
            // Cleared first so that raids started after capture do not survive the restore.
            currentRaids.clear();
            currentRaids.putAll(restoredAccessor.rollbackResurgence$getRaids());
            // Both counters are read straight from the saved NBT keys, not from the temporary
            // manager.
            currentAccessor.rollbackResurgence$setNextAvailableId(raidManagerNbt.method_10550("NextAvailableID"));
            currentAccessor.rollbackResurgence$setCurrentTime(raidManagerNbt.method_10550("Tick"));
            currentRaidManager.method_80();
        }
    }

    /**
     * A block state plus optional block entity NBT. It does not store its own position.
     */
    private static class BlockSnapshot {
        final class_2680 state;
        final class_2487 blockEntityNbt;

        private BlockSnapshot(class_2680 state, class_2487 blockEntityNbt) {
            this.state = state;
            this.blockEntityNbt = blockEntityNbt;
        }

        static BlockSnapshot capture(class_3218 world, class_2338 pos) {
            class_2586 blockEntity = world.method_8321(pos);
            class_2487 nbt = captureBlockEntityNbt(blockEntity);
            return new BlockSnapshot(world.method_8320(pos), nbt);
        }

        /**
         * The caller supplies the position, which is packed into a single long under "Pos".
         * fromNbt never reads that key, so the caller has to decode the position itself.
         */
        class_2487 toNbt(class_2338 pos) {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Pos", pos.method_10063());
            nbt.method_10566("State", class_2512.method_10686(state));
            if (blockEntityNbt != null) {
                nbt.method_10566("BlockEntity", blockEntityNbt.method_10553());
            }
            return nbt;
        }

        static BlockSnapshot fromNbt(class_2487 nbt) {
            class_2487 blockEntityNbt = nbt.method_10573("BlockEntity", 10)
                    ? nbt.method_10562("BlockEntity").method_10553()
                    : null;
            return new BlockSnapshot(
                    class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")),
                    blockEntityNbt
            );
        }
    }

    /**
     * Unlike BlockSnapshot, this type keeps its own position and always carries NBT. toNbt
     * dereferences nbt without a null check.
     */
    private static class BlockEntitySnapshot {
        final class_2338 pos;
        final class_2680 state;
        final class_2487 nbt;

        private BlockEntitySnapshot(class_2338 pos, class_2680 state, class_2487 nbt) {
            this.pos = pos;
            this.state = state;
            this.nbt = nbt;
        }

        static BlockEntitySnapshot capture(class_2586 blockEntity) {
            return new BlockEntitySnapshot(
                    blockEntity.method_11016().method_10062(),
                    blockEntity.method_11010(),
                    captureBlockEntityNbt(blockEntity)
            );
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Pos", pos.method_10063());
            compound.method_10566("State", class_2512.method_10686(state));
            compound.method_10566("Nbt", nbt.method_10553());
            return compound;
        }

        static BlockEntitySnapshot fromNbt(class_2487 nbt) {
            return new BlockEntitySnapshot(
                    class_2338.method_10092(nbt.method_10537("Pos")),
                    class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")),
                    nbt.method_10562("Nbt").method_10553()
            );
        }
    }

    /**
     * An entity's uuid, chunk and saved NBT, with optional mob and creeper runtime state that the
     * entity's own NBT does not carry.
     */
    private static class EntitySnapshot {
        final UUID uuid;
        final class_1923 chunkPos;
        final boolean livingEntity;
        final MobRuntimeSnapshot mobRuntimeSnapshot;
        final CreeperRuntimeSnapshot creeperRuntimeSnapshot;
        final class_2487 nbt;

        private EntitySnapshot(
                UUID uuid,
                class_1923 chunkPos,
                boolean livingEntity,
                MobRuntimeSnapshot mobRuntimeSnapshot,
                CreeperRuntimeSnapshot creeperRuntimeSnapshot,
                class_2487 nbt
        ) {
            this.uuid = uuid;
            this.chunkPos = chunkPos;
            this.livingEntity = livingEntity;
            this.mobRuntimeSnapshot = mobRuntimeSnapshot;
            this.creeperRuntimeSnapshot = creeperRuntimeSnapshot;
            this.nbt = nbt;
        }

        /**
         * Returns null for entities that pass isValkyrienEntity or whose save call returns false.
         * Callers must skip null results.
         */
        static EntitySnapshot capture(class_1297 entity) {
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }

            class_2487 nbt = new class_2487();
            if (!entity.method_5662(nbt)) {
                return null;
            }

            return new EntitySnapshot(
                    entity.method_5667(),
                    new class_1923(entity.method_24515()),
                    entity instanceof class_1309,
                    MobRuntimeSnapshot.capture(entity),
                    CreeperRuntimeSnapshot.capture(entity),
                    nbt.method_10553()
            );
        }

        /**
         * Records only the entity type id under "id", plus uuid, chunk and the living flag. It
         * keeps no runtime state, so the result can identify the entity but cannot rebuild it.
         */
        static EntitySnapshot captureSpawnedMarker(class_1297 entity) {
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }

            class_2487 nbt = new class_2487();
            nbt.method_10582("id", class_1299.method_5890(entity.method_5864()).toString());
            return new EntitySnapshot(
                    entity.method_5667(),
                    new class_1923(entity.method_24515()),
                    entity instanceof class_1309,
                    null,
                    null,
                    nbt
            );
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_25927("Uuid", uuid);
            compound.method_10569("ChunkX", chunkPos.field_9181);
            compound.method_10569("ChunkZ", chunkPos.field_9180);
            compound.method_10556("LivingEntity", livingEntity);
            compound.method_10566("Nbt", nbt);
            if (mobRuntimeSnapshot != null) {
                compound.method_10566("MobRuntime", mobRuntimeSnapshot.toNbt());
            }
            if (creeperRuntimeSnapshot != null) {
                compound.method_10566("CreeperRuntime", creeperRuntimeSnapshot.toNbt());
            }
            return compound;
        }

        /**
         * The runtime compounds are optional. A key that is missing or not a compound gives null,
         * which restoreRuntime then skips.
         */
        static EntitySnapshot fromNbt(class_2487 nbt) {
            return new EntitySnapshot(
                    nbt.method_25926("Uuid"),
                    new class_1923(nbt.method_10550("ChunkX"), nbt.method_10550("ChunkZ")),
                    nbt.method_10577("LivingEntity"),
                    nbt.method_10573("MobRuntime", 10) ? MobRuntimeSnapshot.fromNbt(nbt.method_10562("MobRuntime")) : null,
                    nbt.method_10573("CreeperRuntime", 10) ? CreeperRuntimeSnapshot.fromNbt(nbt.method_10562("CreeperRuntime")) : null,
                    nbt.method_10562("Nbt").method_10553()
            );
        }

        /**
         * Cuts a full stored record down to the same minimal form that captureSpawnedMarker
         * produces, keeping only "id" from the inner NBT.
         */
        static EntitySnapshot fromNbtAsSpawnedMarker(class_2487 nbt) {
            class_2487 markerNbt = new class_2487();
            markerNbt.method_10582("id", nbt.method_10562("Nbt").method_10558("id"));
            return new EntitySnapshot(
                    nbt.method_25926("Uuid"),
                    new class_1923(nbt.method_10550("ChunkX"), nbt.method_10550("ChunkZ")),
                    nbt.method_10577("LivingEntity"),
                    null,
                    null,
                    markerNbt
            );
        }

        void restoreRuntime(class_3218 world, class_1297 entity) {
            if (mobRuntimeSnapshot != null) {
                mobRuntimeSnapshot.restore(world, entity);
            }
            if (creeperRuntimeSnapshot != null) {
                creeperRuntimeSnapshot.restore(entity);
            }
        }

        /**
         * Both checks read only the "id" string, so they also work on marker snapshots.
         */
        boolean isCreateContraptionEntity() {
            return isCreateContraptionEntityId(nbt.method_10558("id"));
        }

        boolean isValkyrienEntity() {
            return isValkyrienEntityId(nbt.method_10558("id"));
        }
    }

    /**
     * The mob's current target, stored by uuid only, because the target entity itself may be gone
     * or replaced by restore time.
     */
    private static class MobRuntimeSnapshot {
        final UUID targetUuid;

        private MobRuntimeSnapshot(UUID targetUuid) {
            this.targetUuid = targetUuid;
        }

        static MobRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1308 mobEntity) {
                class_1309 target = mobEntity.method_5968();
                return new MobRuntimeSnapshot(target == null ? null : target.method_5667());
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            if (targetUuid != null) {
                nbt.method_25927("TargetUuid", targetUuid);
            }
            return nbt;
        }

        static MobRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new MobRuntimeSnapshot(nbt.method_25928("TargetUuid") ? nbt.method_25926("TargetUuid") : null);
        }

        /**
         * A null target clears the mob's target. Otherwise the world is searched first, then the
         * server. If neither lookup gives a living entity, the mob's current target is left
         * unchanged.
         */
        void restore(class_3218 world, class_1297 entity) {
            if (entity instanceof class_1308 mobEntity) {
                if (targetUuid == null) {
                    mobEntity.method_5980(null);
                } else {
                    class_1297 targetEntity = world.method_14190(targetUuid);
                    if (!(targetEntity instanceof class_1309)) {
                        targetEntity = world.method_8503().method_3760().method_14602(targetUuid);
                    }
                    if (targetEntity instanceof class_1309 target) {
                        mobEntity.method_5980(target);
                    }
                }
            }
        }
    }

    /**
     * Creeper fuse counters, fuse speed and the ignited flag, captured through the accessor and
     * the creeper's own getters.
     */
    private static class CreeperRuntimeSnapshot {
        final int lastFuseTime;
        final int currentFuseTime;
        final int fuseSpeed;
        final boolean ignited;

        private CreeperRuntimeSnapshot(int lastFuseTime, int currentFuseTime, int fuseSpeed, boolean ignited) {
            this.lastFuseTime = lastFuseTime;
            this.currentFuseTime = currentFuseTime;
            this.fuseSpeed = fuseSpeed;
            this.ignited = ignited;
        }

        static CreeperRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1548 creeperEntity) {
                CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
                return new CreeperRuntimeSnapshot(
                        accessor.rollbackResurgence$getLastFuseTime(),
                        accessor.rollbackResurgence$getCurrentFuseTime(),
                        creeperEntity.method_7007(),
                        creeperEntity.method_7000()
                );
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10569("LastFuseTime", lastFuseTime);
            nbt.method_10569("CurrentFuseTime", currentFuseTime);
            nbt.method_10569("FuseSpeed", fuseSpeed);
            nbt.method_10556("Ignited", ignited);
            return nbt;
        }

        static CreeperRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new CreeperRuntimeSnapshot(
                    nbt.method_10550("LastFuseTime"),
                    nbt.method_10550("CurrentFuseTime"),
                    nbt.method_10550("FuseSpeed"),
                    nbt.method_10577("Ignited")
            );
        }

        /**
         * The fuse counters are written directly. Ignition is only ever switched on, never off,
         * and only when the creeper is not already ignited, so it is not triggered a second time.
         */
        void restore(class_1297 entity) {
            if (entity instanceof class_1548 creeperEntity) {
                CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
                accessor.rollbackResurgence$setLastFuseTime(lastFuseTime);
                accessor.rollbackResurgence$setCurrentFuseTime(currentFuseTime);
                creeperEntity.method_7005(fuseSpeed);
                if (ignited && !creeperEntity.method_7000()) {
                    creeperEntity.method_7004();
                }
            }
        }
    }
}
