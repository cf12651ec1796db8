// Stand-in for Minecraft 1.20.1's EnderDragonFight (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The End's dragon fight state (no dragon is simulated): what toData saves and the accessor mixin sets. */
public class class_2881 {
    private final ObjectArrayList<Integer> field_13121 = new ObjectArrayList<>();
    private boolean field_13111;
    private boolean field_13115;
    private boolean field_13114;
    private UUID field_13116;
    private class_2338 field_13117;
    private class_2876 field_13120;

    /**
     * The world argument is ignored in this stub, which only copies the saved fields. Minecraft
     * keeps the world for the fight.
     */
    public class_2881(class_3218 world, long gatewaysSeed, class_8576 data) {
        this.field_13111 = data.comp_1540();
        this.field_13115 = data.comp_1541();
        this.field_13114 = data.comp_1542();
        this.field_13120 = data.comp_1543() ? class_2876.field_13097 : null;
        this.field_13116 = data.comp_1544().orElse(null);
        this.field_13117 = data.comp_1545().orElse(null);
        // When no gateway list is saved, the list stays empty in this stub and gatewaysSeed is
        // ignored. Minecraft instead fills it with the numbers 0 to 19, shuffled by that seed.
        data.comp_1546().ifPresent(field_13121::addAll);
    }

    /** toData */
    public class_8576 method_12530() {
        return new class_8576(field_13111, field_13115, field_13114, field_13120 != null,
                Optional.ofNullable(field_13116), Optional.ofNullable(field_13117), Optional.of(new ObjectArrayList<>(field_13121)));
    }

    /** EnderDragonFight$Data: needsStateScanning, dragonKilled, previouslyKilled, isRespawning, dragonUUID, exitPortalLocation, gateways. */
    public record class_8576(boolean comp_1540, boolean comp_1541, boolean comp_1542, boolean comp_1543,
                             Optional<UUID> comp_1544, Optional<class_2338> comp_1545, Optional<List<Integer>> comp_1546) {
        /** DEFAULT */
        public static final class_8576 DEFAULT = new class_8576(true, false, false, false, Optional.empty(), Optional.empty(), Optional.empty());
        /** CODEC */
        public static final Codec<class_8576> field_44945 = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_8576 data) {
                Map<T, T> map = new LinkedHashMap<>();
                map.put(ops.createString("NeedsStateScanning"), ops.createBoolean(data.comp_1540()));
                map.put(ops.createString("DragonKilled"), ops.createBoolean(data.comp_1541()));
                map.put(ops.createString("PreviouslyKilled"), ops.createBoolean(data.comp_1542()));
                map.put(ops.createString("IsRespawning"), ops.createBoolean(data.comp_1543()));
                data.comp_1544().ifPresent(uuid -> map.put(ops.createString("Dragon"), ints(ops,
                        (int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                        (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits())));
                data.comp_1545().ifPresent(pos -> map.put(ops.createString("ExitPortalLocation"),
                        ints(ops, pos.method_10263(), pos.method_10264(), pos.method_10260())));
                data.comp_1546().ifPresent(gateways -> map.put(ops.createString("Gateways"),
                        ints(ops, gateways.stream().mapToInt(Integer::intValue).toArray())));
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <T> DataResult<class_8576> parse(DynamicOps<T> ops, T input) {
                try {
                    Optional<int[]> dragon = readInts(ops, input, "Dragon");
                    Optional<int[]> exit = readInts(ops, input, "ExitPortalLocation");
                    Optional<int[]> gateways = readInts(ops, input, "Gateways");
                    return DataResult.success(new class_8576(
                            readBoolean(ops, input, "NeedsStateScanning", true),
                            readBoolean(ops, input, "DragonKilled", false),
                            readBoolean(ops, input, "PreviouslyKilled", false),
                            readBoolean(ops, input, "IsRespawning", false),
                            dragon.filter(a -> a.length == 4).map(a -> new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL)),
                            exit.filter(a -> a.length == 3).map(a -> new class_2338(a[0], a[1], a[2])),
                            gateways.map(a -> java.util.Arrays.stream(a).boxed().toList())));
                } catch (RuntimeException exception) {
                    return DataResult.error(() -> "Bad dragon fight data: " + exception.getMessage());
                }
            }
        };

        private static <T> T ints(DynamicOps<T> ops, int... values) {
            return ops.createList(java.util.Arrays.stream(values).mapToObj(ops::createInt));
        }

        private static <T> boolean readBoolean(DynamicOps<T> ops, T input, String key, boolean fallback) {
            return ops.get(input, key).flatMap(ops::getBooleanValue).result().orElse(fallback);
        }

        private static <T> Optional<int[]> readInts(DynamicOps<T> ops, T input, String key) {
            return ops.get(input, key).flatMap(ops::getStream).result()
                    .map(stream -> stream.mapToInt(value -> ops.getNumberValue(value).result().orElseThrow().intValue()).toArray());
        }
    }
}
