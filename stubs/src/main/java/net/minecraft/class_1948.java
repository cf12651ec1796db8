// Stand-in for Minecraft 1.20.1's SpawnHelper (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/** Natural spawning: per chunk and spawn group, packs from the biome's spawn entries at a random spot. */
public final class class_1948 {
    /** CHUNK_AREA: 17 x 17 chunks, the area one player's mob cap counts for. */
    private static final int field_24392 = 289;

    private class_1948() {
    }

    /** spawn: each group that may spawn now and is below its cap gets one spawning pass in the chunk. */
    public static void method_27821(class_3218 world, class_2818 chunk, class_5262 info, boolean spawnAnimals, boolean spawnMonsters, boolean rareSpawn) {
        for (class_1311 group : class_1311.values()) {
            if (group == class_1311.field_17715) {
                continue;
            }
            if ((spawnAnimals || !group.method_6135()) && (spawnMonsters || group.method_6135()) && (rareSpawn || !group.method_6136())
                    && info.method_27826(group, chunk.method_12004())) {
                method_8663(group, world, chunk, info::method_27824, info::method_27825);
            }
        }
    }

    /** spawnEntitiesInChunk(group, world, chunk, checker, runner): from a random position in the chunk. */
    public static void method_8663(class_1311 group, class_3218 world, class_2818 chunk, class_5261 checker, class_5259 runner) {
        class_2338 pos = method_8657(world, chunk);
        if (pos.method_10264() >= world.method_31607() + 1) {
            method_24930(group, world, chunk, pos, checker, runner);
        }
    }

    /** spawnEntitiesInChunk(group, world, chunk, pos, checker, runner): up to 3 packs around pos. */
    public static void method_24930(class_1311 group, class_3218 world, class_2791 chunk, class_2338 pos, class_5261 checker, class_5259 runner) {
        class_5819 random = world.field_9229;
        int spawned = 0;
        class_2338.class_2339 mutable = new class_2338.class_2339();
        for (int pack = 0; pack < 3; pack++) {
            int x = pos.method_10263();
            int z = pos.method_10260();
            class_5483.class_1964 entry = null;
            class_1315 entityData = null;
            int packSize = 1;
            for (int member = 0; member < packSize; member++) {
                x += random.method_43048(6) - random.method_43048(6);
                z += random.method_43048(6) - random.method_43048(6);
                mutable.method_10103(x, pos.method_10264(), z);
                double cx = x + 0.5;
                double cz = z + 0.5;
                class_1657 player = world.method_18459(cx, pos.method_10264(), cz, -1.0, false);
                if (player == null) {
                    continue;
                }
                double distance = player.method_5649(cx, pos.method_10264(), cz);
                if (distance <= 576.0 || world.method_43126().method_19769(new class_243(cx, pos.method_10264(), cz), 24.0)) {
                    continue;
                }
                if (entry == null) {
                    entry = world.method_23753(mutable).comp_349().method_30966().method_31004(group).method_34992(random).orElse(null);
                    if (entry == null) {
                        break;
                    }
                    packSize = entry.field_9388 + random.method_43048(1 + entry.field_9387 - entry.field_9388);
                }
                class_1299<?> type = entry.field_9389;
                if (type.method_5891() != group || distance > 128.0 * 128.0
                        || !method_8660(class_1317.method_6159(type), world, mutable, type)
                        || !class_1317.method_20638(type, world, class_3730.field_16459, mutable, random)
                        || !checker.test(type, mutable, chunk)
                        || !world.method_18026(type.method_17683(cx, pos.method_10264(), cz))) {
                    continue;
                }
                if (!(type.method_5883(world) instanceof class_1308 mob)) {
                    return;
                }
                mob.method_5808(cx, pos.method_10264(), cz, random.method_43057() * 360.0F, 0.0F);
                if (!mob.method_5979(world, class_3730.field_16459) || !mob.method_5957(world)) {
                    continue;
                }
                entityData = mob.method_5943(world, world.method_8404(mob.method_24515()), class_3730.field_16459, entityData, null);
                world.method_30771(mob);
                runner.run(mob, chunk);
                spawned++;
            }
        }
    }

    /** getRandomPosInChunkSection: a random column in the chunk, a random height from the bottom to just above its surface. */
    private static class_2338 method_8657(class_1937 world, class_2818 chunk) {
        class_1923 chunkPos = chunk.method_12004();
        int x = chunkPos.method_8326() + world.field_9229.method_43048(16);
        int z = chunkPos.method_8328() + world.field_9229.method_43048(16);
        int top = world.method_8624(class_2902.class_2903.field_13202, x, z) + 1;
        int y = world.method_31607() + world.field_9229.method_43048(Math.max(1, top - world.method_31607() + 1));
        return new class_2338(x, y, z);
    }

    /** canSpawn(location, world, pos, type): on the ground means a colliding block below and room at pos and above. */
    public static boolean method_8660(class_1317.class_1319 location, class_4538 world, class_2338 pos, class_1299<?> type) {
        if (location == class_1317.class_1319.field_19502) {
            return true;
        }
        if (type == null || !world.method_8621().method_11952(pos)) {
            return false;
        }
        if (location != class_1317.class_1319.field_6317) {
            return false;
        }
        class_2680 below = world.method_8320(pos.method_10074());
        return below.method_51366() && !world.method_8320(pos).method_51366() && !world.method_8320(pos.method_10084()).method_51366();
    }

    /** SpawnHelper$Checker */
    @FunctionalInterface
    public interface class_5261 {
        boolean test(class_1299<?> type, class_2338 pos, class_2791 chunk);
    }

    /** SpawnHelper$Runner */
    @FunctionalInterface
    public interface class_5259 {
        void run(class_1308 entity, class_2791 chunk);
    }

    /** SpawnHelper$Info: mob counts by group and the number of spawning chunks; the cap scales with that number. */
    public static class class_5262 {
        private final int field_24394;
        private final Object2IntOpenHashMap<class_1311> field_24395;

        public class_5262(int spawningChunkCount, Object2IntOpenHashMap<class_1311> groupToCount) {
            this.field_24394 = spawningChunkCount;
            this.field_24395 = groupToCount;
        }

        /** test */
        private boolean method_27824(class_1299<?> type, class_2338 pos, class_2791 chunk) {
            return true;
        }

        /** run */
        private void method_27825(class_1308 entity, class_2791 chunk) {
            field_24395.addTo(entity.method_5864().method_5891(), 1);
        }

        /** isBelowCap */
        private boolean method_27826(class_1311 group, class_1923 chunkPos) {
            int cap = group.method_6134() * field_24394 / field_24392;
            return field_24395.getInt(group) < Math.max(1, cap);
        }
    }
}
