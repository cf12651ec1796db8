// Stand-in for Minecraft 1.20.1's EntityType (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1299<T extends class_1297> {
    private static final Logger LOGGER = LoggerFactory.getLogger("EntityType");
    /** PLAYER */
    public static final class_1299<class_1657> field_6097 = method_5895("player",
            class_1300.<class_1657>method_5902(class_1311.field_17715).method_5904().method_17687(0.6F, 1.8F));
    /** ZOMBIE */
    public static final class_1299<class_1642> field_6051 = method_5895("zombie",
            class_1300.method_5903(class_1642::new, class_1311.field_6302).method_17687(0.6F, 1.95F));
    /** CREEPER */
    public static final class_1299<class_1548> field_6046 = method_5895("creeper",
            class_1300.method_5903(class_1548::new, class_1311.field_6302).method_17687(0.6F, 1.7F));
    /** TNT */
    public static final class_1299<class_1541> field_6063 = method_5895("tnt",
            class_1300.<class_1541>method_5903((type, world) -> new class_1541(type, world), class_1311.field_17715).method_17687(0.98F, 0.98F));
    /** TRIDENT */
    public static final class_1299<class_1685> field_6127 = method_5895("trident",
            class_1300.method_5903(class_1685::new, class_1311.field_17715).method_17687(0.5F, 0.5F));

    private final class_4049<T> field_6148;
    private final class_1311 field_6149;
    private final boolean field_6151;
    private final class_4048 field_18071;
    private final int field_24087;
    private final int field_24088;

    public class_1299(class_4049<T> factory, class_1311 spawnGroup, boolean saveable, class_4048 dimensions, int maxTrackingRange, int trackingTickInterval) {
        this.field_6148 = factory;
        this.field_6149 = spawnGroup;
        this.field_6151 = saveable;
        this.field_18071 = dimensions;
        this.field_24087 = maxTrackingRange;
        this.field_24088 = trackingTickInterval;
    }

    /** register */
    private static <T extends class_1297> class_1299<T> method_5895(String id, class_1300<T> builder) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960(id), builder.method_5905(id));
    }

    /** getId */
    public static class_2960 method_5890(class_1299<?> type) {
        return class_7923.field_41177.method_10221(type);
    }

    /** get: the registered type with this id */
    public static Optional<class_1299<?>> method_5898(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        return parsed != null && class_7923.field_41177.method_10250(parsed)
                ? Optional.of(class_7923.field_41177.method_10223(parsed)) : Optional.empty();
    }

    /** fromNbt: the type named by the "id" key */
    public static Optional<class_1299<?>> method_17684(class_2487 nbt) {
        return method_5898(nbt.method_10558("id"));
    }

    /** create */
    public T method_5883(class_1937 world) {
        // The factory is called with no feature check; the game's create first gives null when the
        // type is not enabled by the world's features.
        return field_6148 == null ? null : field_6148.create(this, world);
    }

    /** getEntityFromNbt: a new entity of the named type, without its data */
    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        return method_17684(nbt).map(type -> type.method_5883(world));
    }

    /** loadEntityFromNbt: a new entity of the named type with its data read; empty when unknown or broken */
    public static Optional<class_1297> method_17848(class_2487 nbt, class_1937 world) {
        try {
            Optional<class_1297> entity = method_5892(nbt, world);
            entity.ifPresent(loaded -> loaded.method_5651(nbt));
            if (entity.isEmpty()) {
                LOGGER.warn("Skipping Entity with id {}", nbt.method_10558("id"));
            }
            return entity;
        } catch (RuntimeException exception) {
            LOGGER.warn("Exception loading entity: ", exception);
            return Optional.empty();
        }
    }

    /** loadEntityWithPassengers: the entity, passed through entityProcessor, with its passengers riding it; null if it cannot be loaded */
    public static class_1297 method_17842(class_2487 nbt, class_1937 world, Function<class_1297, class_1297> entityProcessor) {
        return method_17848(nbt, world).map(entityProcessor).map(entity -> {
            if (nbt.method_10573("Passengers", 9)) {
                class_2499 passengers = nbt.method_10554("Passengers", 10);
                for (int i = 0; i < passengers.size(); i++) {
                    class_1297 passenger = method_17842(passengers.method_10602(i), world, entityProcessor);
                    if (passenger != null) {
                        passenger.method_5804(entity);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    /** getSpawnGroup */
    public class_1311 method_5891() {
        return field_6149;
    }

    /** isSaveable */
    public boolean method_5893() {
        return field_6151;
    }

    /** getDimensions */
    public class_4048 method_18386() {
        return field_18071;
    }

    /** createSimpleBoundingBox */
    public class_238 method_17683(double x, double y, double z) {
        return field_18071.method_30231(x, y, z);
    }

    /** isIn: whether the type's registry entry carries the tag */
    public boolean method_20210(class_6862<class_1299<?>> tag) {
        return class_7923.field_41177.method_29113(this).flatMap(class_7923.field_41177::method_40264)
                .map(entry -> entry.method_40220(tag)).orElse(false);
    }

    /** getTranslationKey */
    public String method_5882() {
        class_2960 id = method_5890(this);
        return "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    /** getName */
    public class_2561 method_5897() {
        return class_2561.method_43471(method_5882());
    }

    @Override
    public String toString() {
        return method_5882();
    }

    /** EntityType$EntityFactory */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /** EntityType$Builder */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> field_6148;
        private final class_1311 field_6149;
        private boolean field_6151 = true;
        private int field_24087 = 5;
        private int field_24088 = 3;
        private class_4048 field_18071 = class_4048.method_18384(0.6F, 1.8F);

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.field_6148 = factory;
            this.field_6149 = spawnGroup;
        }

        /** create */
        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        /** create: a type that cannot be made from its id */
        public static <T extends class_1297> class_1300<T> method_5902(class_1311 spawnGroup) {
            return new class_1300<>((type, world) -> null, spawnGroup);
        }

        /** setDimensions */
        public class_1300<T> method_17687(float width, float height) {
            this.field_18071 = class_4048.method_18384(width, height);
            return this;
        }

        /** disableSaving */
        public class_1300<T> method_5904() {
            this.field_6151 = false;
            return this;
        }

        /** maxTrackingRange */
        public class_1300<T> method_27299(int maxTrackingRange) {
            this.field_24087 = maxTrackingRange;
            return this;
        }

        /** trackingTickInterval */
        public class_1300<T> method_27300(int trackingTickInterval) {
            this.field_24088 = trackingTickInterval;
            return this;
        }

        /** build */
        public class_1299<T> method_5905(String id) {
            return new class_1299<>(field_6148, field_6149, field_6151, field_18071, field_24087, field_24088);
        }
    }
}
