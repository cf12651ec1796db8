// Stand-in for DataFixerUpper's Codec (not the real library): plain, runs the mod's code.
package com.mojang.serialization;

/** Turns values into a serialized form (NBT, through NbtOps) and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
