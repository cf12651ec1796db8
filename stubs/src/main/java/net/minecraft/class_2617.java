// Stand-in for Minecraft 1.20.1's StatisticsS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

public class class_2617 implements class_2596<class_2602> {
    public class_2617(Object2IntMap<class_3445<?>> stats) {
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11129(this);
    }
}
