// Stand-in for Minecraft 1.20.1's TimerCallbackSerializer (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_233<C> {
    /** INSTANCE: knows the function callback, as the game's does. */
    public static final class_233<MinecraftServer> field_1306 = new class_233<MinecraftServer>().method_971(new class_216.class_217());

    private final Map<class_2960, class_234.class_235<C, ?>> field_1307 = new HashMap<>();
    private final Map<Class<?>, class_234.class_235<C, ?>> field_1305 = new HashMap<>();

    /** registerSerializer */
    public class_233<C> method_971(class_234.class_235<C, ?> serializer) {
        field_1307.put(serializer.method_975(), serializer);
        field_1305.put(serializer.method_976(), serializer);
        return this;
    }

    /** serialize: the callback's data plus its "Type" id. */
    @SuppressWarnings("unchecked")
    public <T extends class_234<C>> class_2487 method_973(T callback) {
        class_234.class_235<C, T> serializer = (class_234.class_235<C, T>) field_1305.get(callback.getClass());
        if (serializer == null) {
            throw new IllegalArgumentException("Don't know how to serialize " + callback.getClass());
        }
        class_2487 nbt = new class_2487();
        serializer.method_977(nbt, callback);
        nbt.method_10582("Type", serializer.method_975().toString());
        return nbt;
    }

    /** deserialize: null when the type is unknown or the data is bad. */
    public class_234<C> method_972(class_2487 nbt) {
        class_2960 type = class_2960.method_12829(nbt.method_10558("Type"));
        class_234.class_235<C, ?> serializer = type == null ? null : field_1307.get(type);
        if (serializer == null) {
            return null;
        }
        try {
            return serializer.method_978(nbt);
        } catch (Exception exception) {
            return null;
        }
    }
}
