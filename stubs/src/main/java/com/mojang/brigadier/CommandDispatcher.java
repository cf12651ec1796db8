// Stand-in for Brigadier's CommandDispatcher (not the real library): plain, runs the mod's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Words separated by single spaces, matched against the tree from the root: literals first, then arguments. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        CommandNode<S> last = walk(root, reader, source, arguments, error);
        if (last == null) {
            // Brigadier's parse keeps one exception per failed node and leaves the failure to
            // execute, but this stub keeps a single error and execute rethrows it.
            CommandSyntaxException exception = error[0] != null ? error[0]
                    : CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error");
            return new ParseResults<>(command, new CommandContext<>(source, command, arguments, null), exception);
        }
        return new ParseResults<>(command, new CommandContext<>(source, command, arguments, last.getCommand()), null);
    }

    /** The node whose command runs for the rest of the line, or null (with the best error in error[0]). */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source,
            Map<String, ParsedArgument<S, ?>> arguments, CommandSyntaxException[] error) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                error[0] = CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error");
                return null;
            }
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                error[0] = CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        boolean anyChild = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S> literal) || !child.canUse(source)) {
                continue;
            }
            anyChild = true;
            String word = reader.readUnquotedString();
            // Brigadier considers only the literal named by the next word once one matches. This
            // stub still tries the argument children when that literal's subtree fails.
            if (word.equals(literal.getLiteral())) {
                CommandNode<S> found = walk(child, reader, source, arguments, error);
                if (found != null) {
                    return found;
                }
            }
            reader.setCursor(start);
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                continue;
            }
            anyChild = true;
            try {
                Object result = argument.getType().parse(reader);
                arguments.put(argument.getName(), new ParsedArgument<>(start, reader.getCursor(), result));
                CommandNode<S> found = walk(child, reader, source, arguments, error);
                if (found != null) {
                    return found;
                }
                arguments.remove(argument.getName());
            } catch (CommandSyntaxException e) {
                error[0] = e;
            }
            reader.setCursor(start);
        }
        if (error[0] == null) {
            error[0] = anyChild
                    ? CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Incorrect argument for command")
                    : CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        return null;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        CommandContext<S> context = parse.getContext();
        return context.getCommand().run(context);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }
}
