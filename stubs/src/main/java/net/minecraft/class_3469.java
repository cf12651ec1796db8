// Stand-in for Minecraft 1.20.1's StatHandler (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public class class_3469 {
    protected final Object2IntMap<class_3445<?>> field_15431 = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());

    public class_3469() {
        field_15431.defaultReturnValue(0);
    }

    /** setStat */
    public void method_15023(class_1657 player, class_3445<?> stat, int value) {
        field_15431.put(stat, value);
    }

    /** getStat */
    public int method_15025(class_3445<?> stat) {
        return field_15431.getInt(stat);
    }
}
