// Stand-in for Minecraft 1.20.1's NbtHelper (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_2512 {
    private class_2512() {
    }

    /** fromBlockState: {Name: the block's registry id}; the stand-in's block states carry no properties. */
    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", class_7923.field_41175.method_10221(state.method_26204()).toString());
        return nbt;
    }

    /** toBlockState: air for a missing or unknown name */
    public static class_2680 method_10681(class_7871<class_2248> blockLookup, class_2487 nbt) {
        class_2680 air = class_2246.field_10124.method_9564();
        if (!nbt.method_10573("Name", class_2520.STRING_TYPE)) {
            return air;
        }
        class_2960 id = class_2960.method_12829(nbt.method_10558("Name"));
        if (id == null) {
            return air;
        }
        return blockLookup.method_46746(class_5321.method_29179(class_7924.field_41254, id))
                .map(entry -> entry.comp_349().method_9564())
                .orElse(air);
    }

    /** putDataVersion: the running game's data version */
    public static class_2487 method_48310(class_2487 nbt) {
        nbt.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        return nbt;
    }
}
