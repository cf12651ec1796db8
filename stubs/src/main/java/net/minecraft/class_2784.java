// Stand-in for Minecraft 1.20.1's WorldBorder (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A square border: centre, size (possibly moving to a target size over real time), damage and warning settings. */
public class class_2784 {
    /** DEFAULT_BORDER */
    public static final class_5200 field_24122 = new class_5200(0.0, 0.0, 0.2, 5.0, 5, 15, 5.999997E7, 0L, 0.0);

    private double field_12738;
    private double field_12737;
    private double field_12733 = 0.2;
    private double field_12731 = 5.0;
    private int field_12734 = 5;
    private int field_12735 = 15;
    private double size = 5.999997E7;
    private double lerpFrom = size;
    private double lerpTarget = size;
    private long lerpStartMs;
    private long lerpDurationMs;

    /** getCenterX */
    public double method_11964() {
        return field_12738;
    }

    /** getCenterZ */
    public double method_11980() {
        return field_12737;
    }

    /** setCenter */
    public void method_11978(double x, double z) {
        // No border listeners are told of this change, while the game's setters notify them, which
        // is how clients learn of border changes.
        this.field_12738 = x;
        this.field_12737 = z;
    }

    /** getSize: the current size, part way along a moving border. */
    public double method_11965() {
        if (lerpDurationMs <= 0) {
            return size;
        }
        // Wall-clock time is used here, while the game times a moving border with its monotonic
        // measuring clock, so a change of system clock shifts or skips this move.
        double progress = (double) (System.currentTimeMillis() - lerpStartMs) / lerpDurationMs;
        if (progress >= 1.0) {
            size = lerpTarget;
            lerpDurationMs = 0;
            return size;
        }
        return lerpFrom + (lerpTarget - lerpFrom) * progress;
    }

    /** setSize */
    public void method_11969(double size) {
        this.size = size;
        this.lerpFrom = size;
        this.lerpTarget = size;
        this.lerpDurationMs = 0;
    }

    /** getSizeLerpTarget */
    public double method_11954() {
        return lerpDurationMs > 0 ? lerpTarget : method_11965();
    }

    /** getSizeLerpTime: milliseconds left. */
    public long method_11962() {
        if (lerpDurationMs <= 0) {
            return 0L;
        }
        return Math.max(0L, lerpStartMs + lerpDurationMs - System.currentTimeMillis());
    }

    /** interpolateSize */
    public void method_11957(double fromSize, double toSize, long time) {
        if (fromSize == toSize || time <= 0) {
            method_11969(toSize);
            return;
        }
        this.size = fromSize;
        this.lerpFrom = fromSize;
        this.lerpTarget = toSize;
        this.lerpStartMs = System.currentTimeMillis();
        this.lerpDurationMs = time;
    }

    /** tick */
    public void method_11982() {
        method_11965();
    }

    /** getDamagePerBlock */
    public double method_11953() {
        return field_12733;
    }

    /** setDamagePerBlock */
    public void method_11955(double damagePerBlock) {
        this.field_12733 = damagePerBlock;
    }

    /** getSafeZone */
    public double method_11971() {
        return field_12731;
    }

    /** setSafeZone */
    public void method_11981(double safeZone) {
        this.field_12731 = safeZone;
    }

    /** getWarningTime */
    public int method_11956() {
        return field_12735;
    }

    /** setWarningTime */
    public void method_11975(int warningTime) {
        this.field_12735 = warningTime;
    }

    /** getWarningBlocks */
    public int method_11972() {
        return field_12734;
    }

    /** setWarningBlocks */
    public void method_11967(int warningBlocks) {
        this.field_12734 = warningBlocks;
    }

    /** contains(x, z) */
    public boolean method_35317(double x, double z) {
        double half = method_11965() / 2.0;
        // The game clamps each edge to the world's maximum radius before this test; no clamping is
        // done here.
        return x >= field_12738 - half && x < field_12738 + half && z >= field_12737 - half && z < field_12737 + half;
    }

    /** contains(BlockPos) */
    public boolean method_11952(class_2338 pos) {
        // The game counts a block as inside when any part of it is within the border (x + 1 > west
        // and x < east), not only when its centre is.
        return method_35317(pos.method_10263() + 0.5, pos.method_10260() + 0.5);
    }

    /** load */
    public void method_17905(class_5200 properties) {
        method_11978(properties.field_24123, properties.field_24124);
        method_11955(properties.field_24125);
        method_11981(properties.field_24126);
        method_11967(properties.field_24127);
        method_11975(properties.field_24128);
        if (properties.field_24130 > 0L) {
            method_11957(properties.field_24129, properties.field_24131, properties.field_24130);
        } else {
            method_11969(properties.field_24129);
        }
    }

    /** WorldBorder$Properties: the saved form. */
    public static class class_5200 {
        final double field_24123;
        final double field_24124;
        final double field_24125;
        final double field_24126;
        final int field_24127;
        final int field_24128;
        final double field_24129;
        final long field_24130;
        final double field_24131;

        class_5200(double centerX, double centerZ, double damagePerBlock, double safeZone, int warningBlocks, int warningTime, double size, long sizeLerpTime, double sizeLerpTarget) {
            this.field_24123 = centerX;
            this.field_24124 = centerZ;
            this.field_24125 = damagePerBlock;
            this.field_24126 = safeZone;
            this.field_24127 = warningBlocks;
            this.field_24128 = warningTime;
            this.field_24129 = size;
            this.field_24130 = sizeLerpTime;
            this.field_24131 = sizeLerpTarget;
        }

        /** writeNbt */
        public void method_27357(class_2487 nbt) {
            nbt.method_10549("BorderCenterX", field_24123);
            nbt.method_10549("BorderCenterZ", field_24124);
            nbt.method_10549("BorderSize", field_24129);
            nbt.method_10544("BorderSizeLerpTime", field_24130);
            nbt.method_10549("BorderSafeZone", field_24126);
            nbt.method_10549("BorderDamagePerBlock", field_24125);
            nbt.method_10549("BorderSizeLerpTarget", field_24131);
            nbt.method_10549("BorderWarningBlocks", field_24127);
            nbt.method_10549("BorderWarningTime", field_24128);
        }

        /** Stand-in: reads what writeNbt wrote (defaults when absent). */
        public static class_5200 fromNbt(class_2487 nbt) {
            if (!nbt.method_10545("BorderSize")) {
                return field_24122;
            }
            // A missing key other than BorderSize is read here as method_10574 gives it, with no
            // per-key default; the game falls back key by key to the defaults and clamps the
            // centre.
            return new class_5200(nbt.method_10574("BorderCenterX"), nbt.method_10574("BorderCenterZ"),
                    nbt.method_10574("BorderDamagePerBlock"), nbt.method_10574("BorderSafeZone"),
                    (int) nbt.method_10574("BorderWarningBlocks"), (int) nbt.method_10574("BorderWarningTime"),
                    nbt.method_10574("BorderSize"), nbt.method_10537("BorderSizeLerpTime"), nbt.method_10574("BorderSizeLerpTarget"));
        }
    }
}
