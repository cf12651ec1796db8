// Stand-in for Minecraft 1.20.1's BlockHitResult (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 field_17589;
    private final boolean field_17590;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(false, pos, side, blockPos, insideBlock);
    }

    /**
     * side and insideBlock are dropped here, unlike the game's hit result, which keeps and reports
     * both.
     */
    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.field_17590 = missed;
        this.field_17589 = blockPos;
    }

    /** createMissed */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(true, pos, side, blockPos, false);
    }

    /** getBlockPos */
    public class_2338 method_17777() {
        return field_17589;
    }

    @Override
    public class_239.class_240 method_17783() {
        return field_17590 ? class_239.class_240.field_1333 : class_239.class_240.field_1332;
    }
}
