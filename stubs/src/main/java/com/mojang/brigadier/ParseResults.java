// Stand-in for Brigadier's ParseResults (not the real library): plain, runs the mod's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A parsed line: its context (source, arguments read, command), and the syntax error that stopped the parse if any. */
public class ParseResults<S> {
    private final String input;
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;

    ParseResults(String input, CommandContext<S> context, CommandSyntaxException exception) {
        this.input = input;
        this.context = context;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public CommandSyntaxException getException() {
        return exception;
    }
}
