// Stand-in for Minecraft 1.20.1's World (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

/** Block states by position (set ones kept per chunk, the rest from a flat generator), block entities, clocks and weather. */
public abstract class class_1937 implements class_1936, AutoCloseable {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));
    /** END */
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_end"));

    public final boolean field_9236;
    public final class_5819 field_9229 = class_5819.method_43047();
    protected final class_5217 field_9232;
    private final class_5321<class_1937> field_25176;
    private final class_2874 field_25177;
    private final class_2784 field_24155 = new class_2784();
    private final class_2680[] generatorLayers;
    protected float field_9253;
    protected float field_9251;
    private int field_9249;

    /** generatorLayers: the state at each height from the bottom up (a superflat world); above them, air. */
    protected class_1937(class_5217 properties, class_5321<class_1937> registryKey, class_2874 dimension, boolean isClient, class_2680... generatorLayers) {
        this.field_9232 = properties;
        this.field_25176 = registryKey;
        this.field_25177 = dimension;
        this.field_9236 = isClient;
        this.generatorLayers = generatorLayers;
    }

    /** Stand-in: the generated state at this height. */
    public class_2680 generatedState(int y) {
        int index = y - method_31607();
        return index >= 0 && index < generatorLayers.length ? generatorLayers[index] : class_2246.field_10124.method_9564();
    }

    /** Stand-in: the chunk holding this block column, loaded if needed. */
    protected abstract class_2818 chunkAt(int chunkX, int chunkZ);

    /** Stand-in: every entity in this world. */
    protected abstract Iterable<class_1297> entities();

    /** getChunk(chunkX, chunkZ) */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ);
    }

    /** getWorldChunk */
    public class_2818 method_8500(class_2338 pos) {
        return chunkAt(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** isOutOfHeightLimit */
    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < method_31607() || pos.method_10264() >= method_31600();
    }

    @Override
    public int method_31607() {
        return field_25177.comp_651();
    }

    @Override
    public int method_31600() {
        return field_25177.comp_651() + field_25177.comp_652();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (method_31606(pos)) {
            return class_2246.field_10124.method_9564();
        }
        return method_8500(pos).method_8320(pos);
    }

    /** setBlockState(pos, state): flags 3. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_30092(pos, state, flags, 512);
    }

    /** setBlockState(pos, state, flags, maxUpdateDepth): also drops or creates the block entity the new block needs. */
    @Override
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        // A client world refuses every change here and returns false, whereas the game's client
        // world does store new block states.
        if (method_31606(pos) || field_9236) {
            return false;
        }
        class_2818 chunk = method_8500(pos);
        class_2338 immutable = pos.method_10062();
        class_2680 old = chunk.method_12010(immutable, state, false);
        if (old == null) {
            return false;
        }
        // The flags and maxUpdateDepth change nothing in this stub: only the block entity is
        // dropped, created or given the new state, and updateListeners below has an empty body. In
        // the game, neighbour and shape updates, lighting and listener notification follow the
        // change.
        if (old.method_26204() != state.method_26204()) {
            chunk.method_12041(immutable);
            if (state.method_26204() instanceof class_2343 provider) {
                class_2586 blockEntity = provider.method_10123(immutable, state);
                if (blockEntity != null) {
                    chunk.method_12007(blockEntity);
                }
            }
        } else {
            class_2586 blockEntity = chunk.method_8321(immutable);
            if (blockEntity != null) {
                blockEntity.method_31664(state);
            }
        }
        method_8413(immutable, old, state, flags);
        return true;
    }

    /** updateListeners */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        if (method_31606(pos)) {
            return null;
        }
        return method_8500(pos).method_8321(pos);
    }

    /** addBlockEntity */
    public void method_8438(class_2586 blockEntity) {
        if (!method_31606(blockEntity.method_11016())) {
            method_8500(blockEntity.method_11016()).method_12007(blockEntity);
        }
    }

    /** removeBlockEntity */
    public void method_8544(class_2338 pos) {
        if (!method_31606(pos)) {
            method_8500(pos).method_12041(pos);
        }
    }

    /** Stand-in: a block entity's data changed (the game marks its chunk for saving). */
    public void markBlockEntityDirty(class_2338 pos) {
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        class_2818 chunk = chunkAt(x >> 4, z >> 4);
        class_2338.class_2339 pos = new class_2338.class_2339();
        int start = Math.min(method_31600() - 1, Math.max(chunk.highestSetY(), method_31607() + generatorLayers.length - 1));
        for (int y = start; y >= method_31607(); y--) {
            if (heightmap.counts(chunk.method_8320(pos.method_10103(x, y, z)))) {
                return y + 1;
            }
        }
        return method_31607();
    }

    /** calculateAmbientDarkness: from the sun's height, dimmed further by rain and thunder. */
    public void method_8533() {
        double sun = Math.cos(method_30274(1.0F) * Math.PI * 2.0);
        double brightness = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, sun));
        brightness *= 1.0 - method_8430(1.0F) * 5.0 / 16.0;
        brightness *= 1.0 - method_8478(1.0F) * 5.0 / 16.0;
        this.field_9249 = (int) ((1.0 - brightness) * 11.0);
    }

    /** getSkyAngle: 0 at noon, 0.5 at midnight; the sun moves faster near the horizon. */
    public float method_30274(float tickDelta) {
        long time = field_25177.comp_641().orElse(method_8532());
        double fraction = ((time % 24000L) / 24000.0) - 0.25;
        fraction -= Math.floor(fraction);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) ((fraction * 2.0 + eased) / 3.0);
    }

    /** getMoonSize */
    public float method_30272() {
        long day = method_8532() / 24000L % 8L;
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[(int) day];
    }

    /** isDay */
    public boolean method_8530() {
        return !field_25177.method_29960() && field_9249 < 4;
    }

    /** getRainGradient */
    public float method_8430(float tickDelta) {
        // The partial tick is ignored and no previous value is kept, so this returns the latest
        // gradient; the game blends the previous and current gradients by tickDelta, for thunder
        // too.
        return field_9253;
    }

    /** setRainGradient */
    public void method_8519(float gradient) {
        this.field_9253 = Math.max(0.0F, Math.min(1.0F, gradient));
    }

    /** getThunderGradient */
    public float method_8478(float tickDelta) {
        return field_9251 * method_8430(tickDelta);
    }

    /** isRaining */
    public boolean method_8419() {
        return method_8430(1.0F) > 0.2F;
    }

    /** isThundering */
    public boolean method_8546() {
        return field_25177.comp_642() && !field_25177.comp_643() && method_8478(1.0F) > 0.9F;
    }

    /** getTime */
    public long method_8510() {
        return field_9232.method_188();
    }

    /** getTimeOfDay */
    public long method_8532() {
        return field_9232.method_217();
    }

    @Override
    public class_5217 method_8401() {
        return field_9232;
    }

    /** getGameRules */
    public class_1928 method_8450() {
        return field_9232.method_146();
    }

    @Override
    public class_1266 method_8404(class_2338 pos) {
        // Inhabited time is always 0 here; the game passes the inhabited time of the chunk at pos.
        return new class_1266(method_8407(), method_8532(), 0L, method_30272());
    }

    @Override
    public class_5819 method_8409() {
        return field_9229;
    }

    /** getSpawnPos */
    public class_2338 method_43126() {
        class_2338 pos = new class_2338(field_9232.method_215(), field_9232.method_144(), field_9232.method_166());
        // Outside the border this falls back to the column at (0, 0), while the game uses the
        // border's centre.
        return method_8621().method_11952(pos) ? pos : method_8598(class_2902.class_2903.field_13197, new class_2338(0, 0, 0));
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return field_25176;
    }

    @Override
    public class_2874 method_8597() {
        return field_25177;
    }

    @Override
    public boolean method_8608() {
        return field_9236;
    }

    @Override
    public class_2784 method_8621() {
        return field_24155;
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        // Every position gives plains here; the game looks up the biome stored for the position.
        return class_6880.method_40223(class_1959.PLAINS);
    }

    @Override
    public class_5455 method_30349() {
        MinecraftServer server = method_8503();
        return server != null ? server.method_30611() : new class_5455.class_6891(List.of());
    }

    /** getDamageSources */
    public class_8109 method_48963() {
        return new class_8109(method_30349());
    }

    /** getEntityById */
    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities()) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity != except && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            T cast = filter.method_31796(entity);
            if (cast != null && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** playSound(except, x, y, z, sound, category, volume, pitch) */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** createExplosion(entity, x, y, z, power, sourceType) */
    public class_1927 method_8437(class_1297 entity, double x, double y, double z, float power, class_7867 sourceType) {
        return method_8537(entity, x, y, z, power, false, sourceType);
    }

    /** createExplosion(entity, x, y, z, power, createFire, sourceType): blocks break unless the source type is NONE or mob griefing is off for MOB. */
    public class_1927 method_8537(class_1297 entity, double x, double y, double z, float power, boolean createFire, class_7867 sourceType) {
        boolean destroy = switch (sourceType) {
            case field_40888 -> false;
            case field_40890 -> method_8450().method_8355(class_1928.field_19388);
            default -> true;
        };
        // createFire reaches the explosion but sets no fire in this stub, unlike the game, where
        // such an explosion can place fire among the destroyed blocks.
        class_1927 explosion = new class_1927(this, entity, x, y, z, power, createFire, destroy ? class_1927.class_4179.field_18686 : class_1927.class_4179.field_18685);
        explosion.method_8348();
        explosion.method_8350(true);
        return explosion;
    }

    @Override
    public void close() {
    }

    /** World$ExplosionSourceType */
    public enum class_7867 {
        /** NONE */
        field_40888,
        /** BLOCK */
        field_40889,
        /** MOB */
        field_40890,
        /** TNT */
        field_40891
    }
}
