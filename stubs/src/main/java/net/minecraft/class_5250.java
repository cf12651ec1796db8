// Stand-in for Minecraft 1.20.1's MutableText (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;

/**
 * A literal text, or a translation key with its arguments. No language file is read: getString answers the
 * literal text, or the key followed by its arguments in brackets ("key[a, b]").
 */
public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;

    private class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static class_5250 literal(String text) {
        return new class_5250(Objects.requireNonNull(text), null, new Object[0]);
    }

    static class_5250 translatable(String key, Object[] args) {
        return new class_5250(null, Objects.requireNonNull(key), args == null ? new Object[0] : args.clone());
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        if (literal != null) {
            builder.append(literal);
        } else {
            builder.append(key);
            if (args.length > 0) {
                builder.append('[');
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]));
                }
                builder.append(']');
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5250 text && Objects.equals(text.literal, literal) && Objects.equals(text.key, key)
                && Arrays.equals(text.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
