// Stand-in for Minecraft 1.20.1's StatisticsS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Map;

public class class_2617 implements class_2596<class_2602> {
    private final Object2IntMap<class_3445<?>> field_12030;

    public class_2617(Object2IntMap<class_3445<?>> stats) {
        this.field_12030 = new Object2IntOpenHashMap<>(stats);
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11129(this);
    }

    /** getStatMap */
    public Map<class_3445<?>, Integer> method_11273() {
        return field_12030;
    }
}
