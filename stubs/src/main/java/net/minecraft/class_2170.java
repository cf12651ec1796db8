// Stand-in for Minecraft 1.20.1's CommandManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command dispatcher; Fabric's CommandRegistrationCallback fills it when it is made. */
public class class_2170 {
    private static final Logger field_9833 = LoggerFactory.getLogger("CommandManager");
    private final CommandDispatcher<class_2168> field_9832 = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        CommandRegistrationCallback.EVENT.invoker().register(field_9832, registryAccess, environment);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** executeWithPrefix: runs a typed line (a leading '/' is dropped); errors go to the source. */
    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return run(source, field_9832.parse(line, source), line);
    }

    private int run(class_2168 source, ParseResults<class_2168> parseResults, String command) {
        try {
            return field_9832.execute(parseResults);
        } catch (CommandSyntaxException exception) {
            source.method_9213(class_2561.method_43470(exception.getMessage()));
            return 0;
        } catch (Exception exception) {
            field_9833.error("Command exception: /{}", command, exception);
            source.method_9213(class_2561.method_43469("command.failed", new Object[0]));
            return 0;
        }
    }

    /** CommandManager$RegistrationEnvironment */
    public enum class_5364 {
        /** ALL */
        field_25419,
        /** DEDICATED */
        field_25421,
        /** INTEGRATED */
        field_25420
    }
}
