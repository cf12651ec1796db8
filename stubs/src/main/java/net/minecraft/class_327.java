// Stand-in for Minecraft 1.20.1's TextRenderer (not the real game): plain widths (6 pixels a glyph, 4 a space, 2 a narrow one).
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += c == ' ' ? 4 : c == 'i' || c == '!' || c == '.' || c == ',' || c == ':' || c == '|' ? 2 : 6;
        }
        return width;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }
}
