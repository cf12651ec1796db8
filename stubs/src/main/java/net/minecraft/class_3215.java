// Stand-in for Minecraft 1.20.1's ServerChunkManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;

/** Holds the world's chunks (a chunk loads when first touched) and runs natural spawning in chunks near players. */
public class class_3215 extends class_2802 {
    /** Chunks within this many chunks of a player are ticked for spawning. */
    public static final int SPAWN_CHUNK_RADIUS = 4;
    final class_3218 field_13945;
    private final Long2ObjectLinkedOpenHashMap<class_2818> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private boolean field_13941 = true;
    private boolean field_13929 = true;

    private final java.io.File file;

    /** Chunks are saved to (and read back from) <world folder>/region/chunks.dat. */
    public class_3215(class_3218 world, java.io.File file) {
        this.field_13945 = world;
        this.file = file;
        if (file.isFile()) {
            try {
                class_2499 list = class_2507.method_30613(file).method_10554("Chunks", 10);
                for (int i = 0; i < list.size(); i++) {
                    class_2487 nbt = list.method_10602(i);
                    loadChunk(nbt.method_10550("xPos"), nbt.method_10550("zPos")).readNbt(nbt);
                }
            } catch (java.io.IOException exception) {
                org.slf4j.LoggerFactory.getLogger("ServerChunkManager").error("Failed to read chunks from {}", file, exception);
            }
        }
    }

    /** save: every loaded chunk's blocks and block entities. */
    public void method_17298(boolean flush) {
        class_2499 list = new class_2499();
        for (class_2818 chunk : chunks.values()) {
            list.add(chunk.toNbt());
        }
        class_2487 root = new class_2487();
        root.method_10566("Chunks", list);
        try {
            file.getParentFile().mkdirs();
            class_2507.method_30614(root, file);
        } catch (java.io.IOException exception) {
            org.slf4j.LoggerFactory.getLogger("ServerChunkManager").error("Failed to save chunks to {}", file, exception);
        }
    }

    @Override
    public class_2818 method_21730(int chunkX, int chunkZ) {
        return chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Stand-in: the chunk, loaded (created) if needed. */
    public class_2818 loadChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ), key -> new class_2818(field_13945, new class_1923(chunkX, chunkZ)));
    }

    /** setMobSpawnOptions */
    public void method_12128(boolean spawnMonsters, boolean spawnAnimals) {
        this.field_13941 = spawnMonsters;
        this.field_13929 = spawnAnimals;
    }

    /** tickChunks: natural spawning in every chunk within SPAWN_CHUNK_RADIUS of a non-spectator player. */
    void method_14161() {
        List<class_2818> spawnChunks = new ArrayList<>();
        for (class_3222 player : field_13945.method_18456()) {
            if (player.method_7325()) {
                continue;
            }
            int cx = player.method_24515().method_10263() >> 4;
            int cz = player.method_24515().method_10260() >> 4;
            for (int x = cx - SPAWN_CHUNK_RADIUS; x <= cx + SPAWN_CHUNK_RADIUS; x++) {
                for (int z = cz - SPAWN_CHUNK_RADIUS; z <= cz + SPAWN_CHUNK_RADIUS; z++) {
                    class_2818 chunk = loadChunk(x, z);
                    if (!spawnChunks.contains(chunk)) {
                        spawnChunks.add(chunk);
                    }
                }
            }
        }
        if (spawnChunks.isEmpty() || !field_13945.method_8450().method_8355(class_1928.field_19390)) {
            return;
        }
        Object2IntOpenHashMap<class_1311> counts = new Object2IntOpenHashMap<>();
        for (class_1297 entity : field_13945.method_27909()) {
            if (entity instanceof class_1308 mob && !mob.method_31481()) {
                counts.addTo(entity.method_5864().method_5891(), 1);
            }
        }
        class_1948.class_5262 info = new class_1948.class_5262(spawnChunks.size(), counts);
        boolean rareSpawn = field_13945.method_8510() % 400L == 0L;
        for (class_2818 chunk : spawnChunks) {
            class_1948.method_27821(field_13945, chunk, info, field_13929, field_13941, rareSpawn);
        }
    }
}
