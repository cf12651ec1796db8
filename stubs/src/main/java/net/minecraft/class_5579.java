// Stand-in for Minecraft 1.20.1's ServerEntityManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Every entity of a world, by UUID and by id; removed entities drop out; save/load through the data access. */
public class class_5579<T extends class_5568> implements AutoCloseable {
    private final Map<UUID, T> byUuid = new LinkedHashMap<>();
    private final Map<Integer, T> byId = new HashMap<>();
    private final class_5571<T> field_27263;
    private final Function<class_2487, T> loader;

    public class_5579(class_5571<T> dataAccess, Function<class_2487, T> loader) {
        this.field_27263 = dataAccess;
        this.loader = loader;
    }

    private static boolean removed(Object entity) {
        return entity instanceof class_1297 e && e.method_31481();
    }

    /** addEntity: false when a live entity with that UUID is already here. */
    public boolean method_31818(T entity) {
        return method_31820(entity, false);
    }

    /** addEntity(entity, existing) */
    private boolean method_31820(T entity, boolean existing) {
        T present = byUuid.get(entity.method_5667());
        if (present != null && present != entity && !removed(present)) {
            return false;
        }
        if (present == entity) {
            return false;
        }
        byUuid.put(entity.method_5667(), entity);
        byId.put(entity.method_5628(), entity);
        return true;
    }

    /** Stand-in: the live entity with this UUID, or null. */
    public T get(UUID uuid) {
        T entity = byUuid.get(uuid);
        return entity == null || removed(entity) ? null : entity;
    }

    /** Stand-in: the live entity with this id, or null. */
    public T get(int id) {
        T entity = byId.get(id);
        return entity == null || removed(entity) ? null : entity;
    }

    /** Stand-in: a copy of the live entities, in the order they were added. */
    public List<T> all() {
        List<T> out = new ArrayList<>();
        for (T entity : byUuid.values()) {
            if (!removed(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    /** Stand-in: forgets one entity without removing it (a player leaving or changing world). */
    public void forget(T entity) {
        byUuid.remove(entity.method_5667(), entity);
        byId.remove(entity.method_5628(), entity);
    }

    /** Stand-in: forgets removed entities. */
    public void purgeRemoved() {
        byUuid.values().removeIf(class_5579::removed);
        byId.values().removeIf(class_5579::removed);
    }

    /** loadChunks: adds the entities the data access has read and not yet handed out. */
    private void method_31853() {
        for (class_2487 nbt : field_27263.takeLoaded()) {
            T entity = loader.apply(nbt);
            if (entity != null) {
                entity.method_24204().forEach(part -> {
                    @SuppressWarnings("unchecked")
                    T typed = (T) part;
                    method_31820(typed, true);
                });
            }
        }
    }

    /** Stand-in: runs loadChunks (the game does this every tick). */
    public void tickLoad() {
        method_31853();
    }

    /** save: writes every live entity that should be saved (players are saved by the player manager). */
    public void method_31829() {
        List<class_2487> saved = new ArrayList<>();
        for (T entity : all()) {
            if (entity instanceof class_1297 e && e.method_31746() && !(e instanceof class_1657) && !e.method_5765()) {
                class_2487 nbt = new class_2487();
                if (e.method_5662(nbt)) {
                    saved.add(nbt);
                }
            }
        }
        field_27263.write(saved);
        field_27263.method_31758(true);
    }

    @Override
    public void close() {
        method_31829();
    }
}
