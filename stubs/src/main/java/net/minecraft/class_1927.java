// Stand-in for Minecraft 1.20.1's Explosion (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;

/** A sphere of radius power: every block in it except bedrock is affected; affectWorld turns them to air when destroying. */
public class class_1927 {
    private final class_1937 field_9187;
    private final double field_9195;
    private final double field_9192;
    private final double field_9189;
    private final float field_9190;
    private final class_4179 field_9184;
    private final ObjectArrayList<class_2338> field_9188 = new ObjectArrayList<>();

    public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power, boolean createFire, class_4179 destructionType) {
        this.field_9187 = world;
        this.field_9195 = x;
        this.field_9192 = y;
        this.field_9189 = z;
        this.field_9190 = power;
        this.field_9184 = destructionType;
    }

    /** collectBlocksAndDamageEntities: collects the affected blocks (entity damage is left to the entities' own code). */
    public void method_8348() {
        int radius = (int) Math.ceil(field_9190);
        class_2338 center = class_2338.method_49637(field_9195, field_9192, field_9189);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > field_9190 * field_9190) {
                        continue;
                    }
                    class_2338 pos = new class_2338(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
                    class_2680 state = field_9187.method_8320(pos);
                    if (!state.method_26215() && !state.method_27852(class_2246.field_9987) && !field_9188.contains(pos)) {
                        field_9188.add(pos);
                    }
                }
            }
        }
    }

    /** affectWorld: removes the affected blocks unless this explosion keeps them. */
    public void method_8350(boolean particles) {
        if (!method_46667()) {
            return;
        }
        for (class_2338 pos : field_9188) {
            if (!field_9187.method_8320(pos).method_26215()) {
                field_9187.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
    }

    /** shouldDestroy */
    public boolean method_46667() {
        return field_9184 != class_4179.field_18685;
    }

    /** getAffectedBlocks */
    public List<class_2338> method_8346() {
        return field_9188;
    }

    /** Explosion$DestructionType */
    public enum class_4179 {
        /** KEEP */
        field_18685,
        /** DESTROY */
        field_18686,
        /** DESTROY_WITH_DECAY */
        field_18687
    }
}
