// Stand-in for Minecraft 1.20.1's BlockView (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_1922 extends class_5539 {
    /** getBlockState */
    class_2680 method_8320(class_2338 pos);

    /** getBlockEntity */
    class_2586 method_8321(class_2338 pos);

    /** raycast: walks the segment block by block; every non-air block is a full cube. */
    default class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        class_243 delta = end.method_1020(start);
        double length = delta.method_1033();
        int steps = Math.max(1, (int) Math.ceil(length * 8.0));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_243 point = start.method_1019(delta.method_1021((double) i / steps));
            class_2338 pos = class_2338.method_49637(point.field_1352, point.field_1351, point.field_1350);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            if (context.hits(method_8320(pos))) {
                return new class_3965(point, class_2350.method_10142(-delta.field_1352, -delta.field_1351, -delta.field_1350), pos, false);
            }
        }
        return class_3965.method_17778(end, class_2350.method_10142(-delta.field_1352, -delta.field_1351, -delta.field_1350), class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
    }
}
