// Stand-in for Minecraft 1.20.1's ServerCommandSource (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: the console (no entity) or an entity (usually a player), with a permission level. */
public class class_2168 {
    /** REQUIRES_PLAYER_EXCEPTION */
    public static final SimpleCommandExceptionType field_9824 = new SimpleCommandExceptionType(class_2561.method_43471("permissions.requires.player"));

    private final class_2165 field_9819;
    private final MinecraftServer field_9818;
    private final class_1297 field_9820;
    private final boolean field_9823;

    /** The game's constructor also takes a rotation; this one does not. */
    public class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name, class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this(output, pos, world, level, name, displayName, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name, class_2561 displayName, MinecraftServer server, class_1297 entity, boolean silent) {
        this.field_9819 = output;
        this.field_9818 = server;
        this.field_9820 = entity;
        this.field_9823 = silent;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return field_9818;
    }

    /** getEntity: null for the console. */
    public class_1297 method_9228() {
        return field_9820;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (field_9820 instanceof class_3222 player) {
            return player;
        }
        throw field_9824.create();
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        if (!field_9823 && field_9819.method_9200()) {
            field_9819.method_43496(feedbackSupplier.get());
        }
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        if (!field_9823 && field_9819.method_9202()) {
            field_9819.method_43496(message);
        }
    }
}
