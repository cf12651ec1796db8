// Stand-in for Minecraft 1.20.1's BlockEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> field_11864;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 field_11866;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.field_11864 = type;
        this.field_11867 = pos.method_10062();
        this.field_11866 = state;
    }

    /** getWorld */
    public class_1937 method_10997() {
        return field_11863;
    }

    /** setWorld */
    public void method_31662(class_1937 world) {
        this.field_11863 = world;
    }

    /** getPos */
    public class_2338 method_11016() {
        return field_11867;
    }

    /** getCachedState */
    public class_2680 method_11010() {
        return field_11866;
    }

    /** setCachedState */
    public void method_31664(class_2680 state) {
        this.field_11866 = state;
    }

    /** readNbt */
    public void method_11014(class_2487 nbt) {
    }

    /** writeNbt */
    protected void method_11007(class_2487 nbt) {
    }

    /** createNbt */
    public final class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        method_11007(nbt);
        return nbt;
    }

    /** createNbtWithId */
    public final class_2487 method_38243() {
        class_2487 nbt = method_38244();
        nbt.method_10582("id", class_2591.method_11033(field_11864).toString());
        return nbt;
    }

    /** createFromNbt: null when the id names no block entity type. */
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt) {
        // The game catches exceptions from creating or reading the entity, logs them and returns
        // null; here they propagate.
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        class_2591<?> type = id == null ? null : class_2591.byId(id);
        if (type == null) {
            return null;
        }
        class_2586 blockEntity = type.method_11032(pos, state);
        blockEntity.method_11014(nbt);
        return blockEntity;
    }

    /** markDirty */
    public void method_5431() {
        // The game also updates comparators for a non-air cached state; this only marks the world
        // dirty.
        if (field_11863 != null) {
            field_11863.markBlockEntityDirty(field_11867);
        }
    }

    /** markRemoved */
    public void method_11012() {
    }

    /** cancelRemoval */
    public void method_10996() {
    }
}
