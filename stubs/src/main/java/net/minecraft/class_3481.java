// Stand-in for Minecraft 1.20.1's BlockTags (not the real game): plain, runs the mod's code.
package net.minecraft;

public final class class_3481 {
    /** BEDS */
    public static final class_6862<class_2248> field_16443 = class_6862.method_40092(class_7924.field_41254, new class_2960("beds"));

    private class_3481() {
    }
}
