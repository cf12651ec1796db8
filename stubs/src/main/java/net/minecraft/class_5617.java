// Stand-in for Minecraft 1.20.1's EntityRendererFactory (not the real game): plain, runs the mod's code.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 ctx);

    class class_5618 {
        private final class_918 field_27763;

        public class_5618(class_918 itemRenderer, class_327 textRenderer) {
            this.field_27763 = itemRenderer;
        }

        public class_918 method_32168() {
            return field_27763;
        }
    }
}
