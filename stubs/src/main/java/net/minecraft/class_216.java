// Stand-in for Minecraft 1.20.1's FunctionTimerCallback (not the real game): plain, runs the mod's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** Runs a data-pack function when due; the stand-in loads no functions, so a due one is reported missing. */
public class class_216 implements class_234<MinecraftServer> {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("FunctionTimerCallback");

    private final class_2960 field_1290;

    public class_216(class_2960 name) {
        this.field_1290 = name;
    }

    @Override
    public void method_974(MinecraftServer server, class_236<MinecraftServer> events, long time) {
        LOGGER.warn("Unknown function {} scheduled at {}", field_1290, time);
    }

    /** FunctionTimerCallback$Serializer */
    public static class class_217 extends class_234.class_235<MinecraftServer, class_216> {
        public class_217() {
            super(new class_2960("function"), class_216.class);
        }

        @Override
        public void method_977(class_2487 nbt, class_216 callback) {
            nbt.method_10582("Name", callback.field_1290.toString());
        }

        @Override
        public class_216 method_978(class_2487 nbt) {
            return new class_216(new class_2960(nbt.method_10558("Name")));
        }
    }
}
