// Stand-in for Minecraft 1.20.1's ChatHud (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private static final int VISIBLE_LINES = 10;
    private static final int VISIBLE_TICKS = 200;
    private final class_310 field_2062;
    private final List<Line> field_2061 = new ArrayList<>();

    private record Line(class_2561 text, int addedTick) {
    }

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    public void method_1812(class_2561 message) {
        field_2061.add(0, new Line(message, field_2062.field_1705.method_1738()));
        if (field_2061.size() > 100) {
            field_2061.remove(field_2061.size() - 1);
        }
    }

    /** Draws the last lines above the hotbar, each for 10 seconds after it arrived. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY) {
        int bottom = field_2062.method_22683().method_4502() - 40;
        int shown = 0;
        for (Line line : field_2061) {
            if (shown >= VISIBLE_LINES || currentTick - line.addedTick() >= VISIBLE_TICKS) {
                break;
            }
            int y = bottom - shown * 9;
            context.method_25294(0, y - 9, 320, y, 0x80000000);
            context.method_51439(field_2062.field_1772, line.text(), 4, y - 8, 0xFFFFFF, true);
            shown++;
        }
    }
}
