// Stand-in for Minecraft 1.20.1's WorldChunk (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Map;

public class class_2818 extends class_2791 {
    private final class_1937 field_12858;
    private int highestSetY = Integer.MIN_VALUE;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.field_12858 = world;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = states.get(pos.method_10063());
        return state != null ? state : field_12858.generatedState(pos.method_10264());
    }

    /** setBlockState: the old state, or null when nothing changed. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        class_2680 old = method_8320(pos);
        if (old == state) {
            return null;
        }
        // Unlike the game, neither the old state's replaced hook nor the new state's added hook
        // runs here, and a block entity at this spot stays in place.
        states.put(pos.method_10063(), state);
        highestSetY = Math.max(highestSetY, pos.method_10264());
        return old;
    }

    /** Stand-in: the highest y any block was set at in this chunk (for heightmap scans). */
    public int highestSetY() {
        return highestSetY;
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return field_34543.get(pos);
    }

    /** getBlockEntities: the live map. */
    public Map<class_2338, class_2586> method_12214() {
        return field_34543;
    }

    /** setBlockEntity */
    public void method_12007(class_2586 blockEntity) {
        // The game first refuses, with a logged warning, a block entity whose block state at that
        // position has none; no such check is made here.
        blockEntity.method_31662(field_12858);
        blockEntity.method_10996();
        class_2586 old = field_34543.put(blockEntity.method_11016(), blockEntity);
        if (old != null && old != blockEntity) {
            old.method_11012();
        }
    }

    /** removeBlockEntity */
    public void method_12041(class_2338 pos) {
        class_2586 old = field_34543.remove(pos);
        if (old != null) {
            old.method_11012();
        }
    }

    /** Stand-in: the blocks set in this chunk and its block entities, for saving. */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("xPos", field_34538.field_9181);
        nbt.method_10569("zPos", field_34538.field_9180);
        long[] positions = new long[states.size()];
        class_2499 names = new class_2499();
        int i = 0;
        for (java.util.Map.Entry<Long, class_2680> entry : states.entrySet()) {
            positions[i++] = entry.getKey();
            names.add(class_2519.method_23256(class_7923.field_41175.method_10221(entry.getValue().method_26204()).toString()));
        }
        nbt.method_10564("Positions", positions);
        nbt.method_10566("States", names);
        class_2499 blockEntities = new class_2499();
        for (class_2586 blockEntity : field_34543.values()) {
            class_2487 entry = blockEntity.method_38243();
            entry.method_10544("Pos", blockEntity.method_11016().method_10063());
            blockEntities.add(entry);
        }
        nbt.method_10566("block_entities", blockEntities);
        return nbt;
    }

    /** Stand-in: reads what toNbt wrote. */
    public void readNbt(class_2487 nbt) {
        long[] positions = nbt.method_10565("Positions");
        class_2499 names = nbt.method_10554("States", 8);
        for (int i = 0; i < positions.length && i < names.size(); i++) {
            class_2248 block = class_7923.field_41175.method_10223(new class_2960(names.method_10608(i)));
            class_2338 pos = class_2338.method_10092(positions[i]);
            states.put(positions[i], block.method_9564());
            highestSetY = Math.max(highestSetY, pos.method_10264());
        }
        class_2499 blockEntities = nbt.method_10554("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            class_2487 entry = blockEntities.method_10602(i);
            class_2338 pos = class_2338.method_10092(entry.method_10537("Pos"));
            class_2586 blockEntity = class_2586.method_11005(pos, method_8320(pos), entry);
            if (blockEntity != null) {
                method_12007(blockEntity);
            }
        }
    }

    @Override
    public int method_31600() {
        return field_12858.method_31600();
    }

    @Override
    public int method_31607() {
        return field_12858.method_31607();
    }
}
