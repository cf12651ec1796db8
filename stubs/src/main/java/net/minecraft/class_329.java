// Stand-in for Minecraft 1.20.1's InGameHud (not the real game): plain, runs the mod's code.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private static final class_2960 field_44654 = new class_2960("minecraft", "textures/gui/icons.png");
    private final class_310 field_2035;
    private final class_338 field_2021;
    private int field_2042;
    private class_2561 field_2018;
    private int field_2041;

    public class_329(class_310 client, class_918 itemRenderer) {
        this.field_2035 = client;
        this.field_2021 = new class_338(client);
    }

    public void method_1748() {
        field_2042++;
        if (field_2041 > 0) {
            field_2041--;
        }
    }

    /**
     * Unlike the game, which keeps tinted for a colour-cycling overlay, this stub drops it.
     */
    public void method_1758(class_2561 message, boolean tinted) {
        this.field_2018 = message;
        this.field_2041 = 60;
    }

    public int method_1738() {
        return field_2042;
    }

    public class_338 method_1743() {
        return field_2021;
    }

    /** One HUD frame: status bars (unless hidden), the chat, then the HUD callbacks of mods. */
    public void method_1753(class_332 context, float tickDelta) {
        if (!field_2035.field_1690.field_1842 && field_2035.field_1724 != null) {
            method_1760(context);
            // Stays fully opaque until it expires, whereas the game fades it out over its last
            // ticks.
            if (field_2041 > 0) {
                int width = field_2035.field_1772.method_27525(field_2018);
                int x = field_2035.method_22683().method_4486() / 2 - width / 2;
                context.method_51439(field_2035.field_1772, field_2018, x, field_2035.method_22683().method_4502() - 72, 0xFFFFFF, true);
            }
        }
        context.method_51448().method_22903();
        field_2021.method_1805(context, field_2042, 0, 0);
        context.method_51448().method_22909();
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
    }

    /**
     * Only hearts, without regeneration bob or damage blink; the game also draws armour, food and
     * air bars.
     */
    private void method_1760(class_332 context) {
        class_1657 player = field_2035.field_1724;
        if (player.method_7337() || player.method_7325()) {
            return;
        }
        int health = (int) Math.ceil(player.method_6032());
        float maxHealth = Math.max(player.method_6063(), health);
        int absorption = (int) Math.ceil(player.method_6067());
        int x = field_2035.method_22683().method_4486() / 2 - 91;
        int y = field_2035.method_22683().method_4502() - 39;
        int rows = (int) Math.ceil((maxHealth + absorption) / 2.0F / 10.0F);
        int rowHeight = Math.max(10 - (rows - 2), 3);
        method_37298(context, player, x, y, rowHeight, -1, maxHealth, health, health, absorption, false);
    }

    private void method_37298(class_332 context, class_1657 player, int x, int y, int lines, int regeneratingHeartIndex,
            float maxHealth, int lastHealth, int health, int absorption, boolean blinking) {
        // Always plain hearts on row zero; the game picks the type from poison, wither or freezing
        // and the row from hardcore mode.
        class_6411 type = class_6411.field_33945;
        int v = 0;
        int hearts = (int) Math.ceil(maxHealth / 2.0);
        int absorptionHearts = (int) Math.ceil(absorption / 2.0);
        for (int index = hearts + absorptionHearts - 1; index >= 0; index--) {
            int heartX = x + index % 10 * 8;
            int heartY = y - index / 10 * lines;
            if (index < hearts && index == regeneratingHeartIndex) {
                heartY -= 2;
            }
            method_37299(context, class_6411.field_33944, heartX, heartY, v, blinking, false);
            int halfUnits = index * 2;
            if (index >= hearts) {
                int absorbed = halfUnits - hearts * 2;
                if (absorbed < absorption) {
                    method_37299(context, class_6411.field_33948, heartX, heartY, v, false, absorbed + 1 == absorption);
                }
            }
            if (halfUnits < health) {
                method_37299(context, type, heartX, heartY, v, false, halfUnits + 1 == health);
            }
        }
    }

    private void method_37299(class_332 context, class_6411 type, int x, int y, int v, boolean blinking, boolean halfHeart) {
        context.method_25302(field_44654, x, y, type.method_37302(halfHeart, blinking), v, 9, 9);
    }

    public enum class_6411 {
        field_33944(0, false),
        field_33945(2, true),
        field_33946(4, true),
        field_33947(6, true),
        field_33948(8, false),
        field_33949(9, false);

        private final int field_33950;
        private final boolean field_33951;

        class_6411(int textureIndex, boolean hasBlinkingTexture) {
            this.field_33950 = textureIndex;
            this.field_33951 = hasBlinkingTexture;
        }

        public int method_37302(boolean halfHeart, boolean blinking) {
            int offset;
            if (this == field_33944) {
                offset = blinking ? 1 : 0;
            } else {
                offset = (halfHeart ? 1 : 0) + (field_33951 && blinking ? 2 : 0);
            }
            return 16 + (field_33950 * 2 + offset) * 9;
        }
    }
}
