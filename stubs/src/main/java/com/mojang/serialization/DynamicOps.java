// Stand-in for DataFixerUpper's DynamicOps (not the real library): plain, runs the mod's code.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Builds and reads a serialized form (T) generically: numbers, strings, lists and string-keyed maps. */
public interface DynamicOps<T> {
    T createNumeric(Number number);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<Stream<T>> getStream(T input);

    /** The value under a key of a map. */
    DataResult<T> get(T input, String key);
}
