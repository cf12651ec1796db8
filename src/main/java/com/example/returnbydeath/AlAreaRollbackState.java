/*
 * Keeps per-player rollback data: for each player UUID a use count, a permanent-unlock flag and at
 * most one captured area. AreaSnapshot.capture records a 19-block cube around the player's block
 * position. It stores each in-height block state with any block-entity data, the non-player
 * entities inside the cube plus contraption entities reaching into it, and the player's position,
 * rotation, data and current weakness effect. method_75 writes every PlayerData in map order under
 * "Players" and fromNbt rebuilds the map from that list, with each nested toNbt/fromNbt pair using
 * matching keys. Callers then use contains, overlaps, getBox, blockStateFromNbt and spawnEntity to
 * test and restore an area.
 */
package com.example.returnbydeath;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class AlAreaRollbackState extends class_18 {
    public static final String ID = "return-by-death_al_area";
    /**
     * RADIUS 9 makes SIZE 19, because the cube spans center-9 through center+9 inclusive on each
     * axis.
     */
    public static final int RADIUS = 9;
    public static final int SIZE = RADIUS * 2 + 1;

    /**
     * LinkedHashMap keeps first-insertion order, so method_75 writes players in the order they
     * were first created or loaded.
     */
    private final Map<UUID, PlayerData> players = new LinkedHashMap<>();

    public static AlAreaRollbackState fromNbt(class_2487 nbt) {
        AlAreaRollbackState state = new AlAreaRollbackState();
        class_2499 playersNbt = nbt.method_10554("Players", 10);

        for (int i = 0; i < playersNbt.size(); i++) {
            // If the list holds two entries with the same UUID, the later one replaces the earlier
            // in the map but keeps the earlier one's position in iteration order.
            PlayerData playerData = PlayerData.fromNbt(playersNbt.method_10602(i));
            state.players.put(playerData.uuid, playerData);
        }

        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 playersNbt = new class_2499();

        for (PlayerData playerData : players.values()) {
            playersNbt.add(playerData.toNbt());
        }

        nbt.method_10566("Players", playersNbt);
        return nbt;
    }

    /**
     * The first call for a UUID stores an empty PlayerData (uses 0, not unlocked, no area).
     * Repeated calls return that same mutable object, so changes made through it are what
     * method_75 later saves.
     */
    public PlayerData getOrCreatePlayer(UUID uuid) {
        return players.computeIfAbsent(uuid, PlayerData::new);
    }

    /**
     * Returns null for a UUID that was never created or loaded, unlike getOrCreatePlayer.
     */
    public PlayerData getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * This is a live view of the map, so players added later through getOrCreatePlayer appear in
     * it.
     */
    public Collection<PlayerData> getPlayers() {
        return players.values();
    }

    /**
     * Rebuilds a dimension key from the string dimensionId produces; AreaSnapshot.fromNbt relies
     * on this pair to restore the dimension that toNbt saved.
     */
    public static class_5321<class_1937> worldKey(String id) {
        return class_5321.method_29179(class_7924.field_41223, new class_2960(id));
    }

    public static String dimensionId(class_5321<class_1937> dimension) {
        return dimension.method_29177().toString();
    }

    public static class PlayerData {
        public final UUID uuid;
        public int uses;
        public boolean permanentUnlocked;
        public AreaSnapshot area;

        private PlayerData(UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * The permanent unlock wins regardless of uses; without it only a positive count allows
         * placement, so uses of 0 or below gives false. Nothing is decremented here.
         */
        public boolean canPlaceArea() {
            return permanentUnlocked || uses > 0;
        }

        private class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_25927("Uuid", uuid);
            nbt.method_10569("Uses", uses);
            nbt.method_10556("PermanentUnlocked", permanentUnlocked);

            // area is optional, so no "Area" key is written when it is null, and fromNbt then
            // leaves area null.
            if (area != null) {
                nbt.method_10566("Area", area.toNbt());
            }

            return nbt;
        }

        private static PlayerData fromNbt(class_2487 nbt) {
            PlayerData playerData = new PlayerData(nbt.method_25926("Uuid"));
            playerData.uses = nbt.method_10550("Uses");
            playerData.permanentUnlocked = nbt.method_10577("PermanentUnlocked");

            if (nbt.method_10573("Area", 10)) {
                playerData.area = AreaSnapshot.fromNbt(nbt.method_10562("Area"));
            }

            return playerData;
        }
    }

    /**
     * Everything except weaknessStacks is fixed at construction; weaknessStacks starts at 0 on
     * capture and is the one field callers can change afterwards.
     */
    public static class AreaSnapshot {
        public final class_5321<class_1937> dimension;
        public final class_2338 center;
        public final class_2338 min;
        public final class_2338 max;
        public final double playerX;
        public final double playerY;
        public final double playerZ;
        public final float playerYaw;
        public final float playerPitch;
        public final class_2487 playerNbt;
        /**
         * This is null when the player had no effect at capture, and toNbt then omits
         * "BaseWeakness".
         */
        public final class_2487 baseWeaknessNbt;
        public final class_2499 blocks;
        public final class_2499 entities;
        public int weaknessStacks;

        private AreaSnapshot(
            class_5321<class_1937> dimension,
            class_2338 center,
            class_2338 min,
            class_2338 max,
            double playerX,
            double playerY,
            double playerZ,
            float playerYaw,
            float playerPitch,
            class_2487 playerNbt,
            class_2487 baseWeaknessNbt,
            class_2499 blocks,
            class_2499 entities,
            int weaknessStacks
        ) {
            this.dimension = dimension;
            this.center = center;
            this.min = min;
            this.max = max;
            this.playerX = playerX;
            this.playerY = playerY;
            this.playerZ = playerZ;
            this.playerYaw = playerYaw;
            this.playerPitch = playerPitch;
            this.playerNbt = playerNbt;
            this.baseWeaknessNbt = baseWeaknessNbt;
            this.blocks = blocks;
            this.entities = entities;
            this.weaknessStacks = weaknessStacks;
        }

        /**
         * The cube is centered on the player's block position. For example, block (10,64,-3) gives
         * min (1,55,-12) and max (19,73,6). Blocks are read before entities, and the player's
         * exact coordinates and rotation are kept apart from the block center.
         */
        public static AreaSnapshot capture(class_3222 player) {
            class_3218 world = player.method_51469();
            class_2338 center = player.method_24515().method_10062();
            class_2338 min = center.method_10069(-RADIUS, -RADIUS, -RADIUS);
            class_2338 max = center.method_10069(RADIUS, RADIUS, RADIUS);
            class_2499 blocks = captureBlocks(world, min, max);
            class_2499 entities = captureEntities(world, boundsBox(min, max));
            class_1293 baseWeakness = player.method_6112(class_1294.field_5911);

            return new AreaSnapshot(
                world.method_27983(),
                center,
                min,
                max,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                player.method_36454(),
                player.method_36455(),
                player.method_5647(new class_2487()).method_10553(),
                statusEffectToNbt(baseWeakness),
                blocks,
                entities,
                0
            );
        }

        /**
         * This is an inclusive per-axis test on the player's block position: with min x 1 and max
         * x 19, x 19 is inside and x 20 is not. A different dimension returns false before any
         * coordinate is checked.
         */
        public boolean contains(class_3222 player) {
            if (!player.method_51469().method_27983().equals(dimension)) {
                return false;
            }

            class_2338 pos = player.method_24515();
            return pos.method_10263() >= min.method_10263()
                && pos.method_10263() <= max.method_10263()
                && pos.method_10264() >= min.method_10264()
                && pos.method_10264() <= max.method_10264()
                && pos.method_10260() >= min.method_10260()
                && pos.method_10260() <= max.method_10260();
        }

        /**
         * The test is inclusive, so cubes sharing only a boundary layer of blocks overlap. With
         * centers 18 apart on x, max 9 meets the other min 9 and they overlap; 19 apart they do
         * not. Areas in different dimensions never overlap.
         */
        public boolean overlaps(AreaSnapshot other) {
            return dimension.equals(other.dimension)
                && min.method_10263() <= other.max.method_10263()
                && max.method_10263() >= other.min.method_10263()
                && min.method_10264() <= other.max.method_10264()
                && max.method_10264() >= other.min.method_10264()
                && min.method_10260() <= other.max.method_10260()
                && max.method_10260() >= other.min.method_10260();
        }

        public class_238 getBox() {
            return boundsBox(min, max);
        }

        public class_1293 getBaseWeakness() {
            return statusEffectFromNbt(baseWeaknessNbt);
        }

        private class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10582("Dimension", dimensionId(dimension));
            nbt.method_10544("Center", center.method_10063());
            nbt.method_10544("Min", min.method_10063());
            nbt.method_10544("Max", max.method_10063());
            nbt.method_10549("PlayerX", playerX);
            nbt.method_10549("PlayerY", playerY);
            nbt.method_10549("PlayerZ", playerZ);
            nbt.method_10548("PlayerYaw", playerYaw);
            nbt.method_10548("PlayerPitch", playerPitch);
            nbt.method_10566("Player", playerNbt.method_10553());

            if (baseWeaknessNbt != null) {
                nbt.method_10566("BaseWeakness", baseWeaknessNbt.method_10553());
            }

            nbt.method_10566("Blocks", blocks.method_10612());
            nbt.method_10566("Entities", entities.method_10612());
            nbt.method_10569("WeaknessStacks", weaknessStacks);
            return nbt;
        }

        private static AreaSnapshot fromNbt(class_2487 nbt) {
            return new AreaSnapshot(
                worldKey(nbt.method_10558("Dimension")),
                class_2338.method_10092(nbt.method_10537("Center")),
                class_2338.method_10092(nbt.method_10537("Min")),
                class_2338.method_10092(nbt.method_10537("Max")),
                nbt.method_10574("PlayerX"),
                nbt.method_10574("PlayerY"),
                nbt.method_10574("PlayerZ"),
                nbt.method_10583("PlayerYaw"),
                nbt.method_10583("PlayerPitch"),
                nbt.method_10562("Player").method_10553(),
                nbt.method_10573("BaseWeakness", 10) ? nbt.method_10562("BaseWeakness").method_10553() : null,
                nbt.method_10554("Blocks", 10).method_10612(),
                nbt.method_10554("Entities", 10).method_10612(),
                nbt.method_10550("WeaknessStacks")
            );
        }

        /**
         * Visits up to 19*19*19 = 6859 positions in x, then y, then z order. Positions outside the
         * world's height are skipped, so near the vertical limits the list is shorter; each entry
         * carries its own "Pos" rather than relying on list order.
         */
        private static class_2499 captureBlocks(class_3218 world, class_2338 min, class_2338 max) {
            class_2499 blocks = new class_2499();
            class_2338.class_2339 pos = new class_2338.class_2339();

            for (int x = min.method_10263(); x <= max.method_10263(); x++) {
                for (int y = min.method_10264(); y <= max.method_10264(); y++) {
                    for (int z = min.method_10260(); z <= max.method_10260(); z++) {
                        // The same mutable pos is reused for every position; captureBlock stores
                        // its packed long, so no entry keeps a reference to it.
                        pos.method_10103(x, y, z);
                        if (!isWithinWorldHeight(world, pos)) {
                            continue;
                        }

                        blocks.add(captureBlock(world, pos));
                    }
                }
            }

            return blocks;
        }

        private static class_2487 captureBlock(class_3218 world, class_2338 pos) {
            class_2586 blockEntity = world.method_8321(pos);
            class_2487 nbt = new class_2487();
            nbt.method_10544("Pos", pos.method_10063());
            nbt.method_10566("State", class_2512.method_10686(world.method_8320(pos)));

            // The "BlockEntity" key is written only when
            // WorldSnapshotManager.captureBlockEntityNbt returns non-null.
            class_2487 blockEntityNbt = WorldSnapshotManager.captureBlockEntityNbt(blockEntity);
            if (blockEntityNbt != null) {
                nbt.method_10566("BlockEntity", blockEntityNbt);
            }

            return nbt;
        }

        private static class_2499 captureEntities(class_3218 world, class_238 box) {
            class_2499 entities = new class_2499();
            Set<UUID> capturedUuids = new HashSet<>();

            // First pass: entities inside the box, excluding players and any entity for which
            // method_31746 is false.
            for (class_1297 entity : world.method_18023(
                class_5575.method_31795(class_1297.class),
                box,
                other -> !(other instanceof class_3222) && other.method_31746()
            )) {
                captureEntity(entities, capturedUuids, entity);
            }

            List<class_238> boxes = List.of(box);
            // Second pass scans every entity from method_27909 for contraption entities that
            // WorldSnapshotManager.createContraptionIntersectsBoxes reports as touching the box,
            // even when the box query missed them. capturedUuids stops an entity already saved by
            // the first pass from being saved twice.
            for (class_1297 entity : world.method_27909()) {
                if (
                    entity instanceof class_3222
                        || entity.method_31481()
                        || !entity.method_31746()
                        || capturedUuids.contains(entity.method_5667())
                        || !WorldSnapshotManager.isCreateContraptionEntity(entity)
                        || !WorldSnapshotManager.createContraptionIntersectsBoxes(entity, boxes)
                ) {
                    continue;
                }

                captureEntity(entities, capturedUuids, entity);
            }

            return entities;
        }

        private static void captureEntity(class_2499 entities, Set<UUID> capturedUuids, class_1297 entity) {
            class_2487 entityNbt = new class_2487();
            // An entity is recorded, and its UUID marked captured, only when method_5662 returns
            // true; otherwise it is left out of the snapshot.
            if (entity.method_5662(entityNbt)) {
                entities.add(entityNbt.method_10553());
                capturedUuids.add(entity.method_5667());
            }
        }

        /**
         * Adding 1 to each max coordinate makes the box cover the whole max block. For example,
         * min (1,55,-12) and max (19,73,6) give a box from (1,55,-12) to (20,74,7).
         */
        public static class_238 boundsBox(class_2338 min, class_2338 max) {
            return new class_238(
                min.method_10263(),
                min.method_10264(),
                min.method_10260(),
                max.method_10263() + 1.0D,
                max.method_10264() + 1.0D,
                max.method_10260() + 1.0D
            );
        }

        /**
         * The lower height bound is inclusive and the upper one exclusive.
         */
        private static boolean isWithinWorldHeight(class_3218 world, class_2338 pos) {
            return pos.method_10264() >= world.method_31607() && pos.method_10264() < world.method_31600();
        }

        /**
         * Reads the "State" entry written by captureBlock, resolving it against the block
         * registry.
         */
        public static class_2680 blockStateFromNbt(class_2487 nbt) {
            return class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State"));
        }

        /**
         * The entity is built from entityNbt, and the callback adds each created entity to world
         * and returns it to the loader.
         */
        public static void spawnEntity(class_3218 world, class_2487 entityNbt) {
            class_1299.method_17842(entityNbt.method_10553(), world, entity -> {
                entity.method_22862();
                world.method_30736(entity);
                return entity;
            });
        }

        /**
         * A null effect gives null, which is how a player without the effect ends up with no
         * "BaseWeakness" entry.
         */
        private static class_2487 statusEffectToNbt(class_1293 effect) {
            if (effect == null) {
                return null;
            }

            class_2487 nbt = new class_2487();
            effect.method_5582(nbt);
            return nbt;
        }

        /**
         * Builds a new effect on each call, so callers of getBaseWeakness get null when none was
         * captured.
         */
        private static class_1293 statusEffectFromNbt(class_2487 nbt) {
            return nbt == null ? null : class_1293.method_5583(nbt.method_10553());
        }
    }
}
