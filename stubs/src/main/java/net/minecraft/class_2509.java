// Stand-in for Minecraft 1.20.1's NbtOps (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    @Override
    public class_2520 createNumeric(Number number) {
        // The game's createNumeric always gives a double tag; this one picks the tag by boxed
        // type.
        if (number instanceof Byte value) {
            return class_2481.method_23233(value);
        } else if (number instanceof Short value) {
            return class_2516.method_23254(value);
        } else if (number instanceof Integer value) {
            return class_2497.method_23247(value);
        } else if (number instanceof Long value) {
            return class_2503.method_23251(value);
        } else if (number instanceof Float value) {
            return class_2494.method_23244(value);
        }
        return class_2489.method_23241(number.doubleValue());
    }

    @Override
    public class_2520 createString(String value) {
        return class_2519.method_23256(value);
    }

    @Override
    public class_2520 createList(Stream<class_2520> input) {
        class_2499 list = new class_2499();
        // The game turns streams of byte, int or long tags into array tags; this always builds a
        // list.
        input.forEach(list::add);
        return list;
    }

    @Override
    public class_2520 createMap(Map<class_2520, class_2520> map) {
        class_2487 compound = new class_2487();
        map.forEach((key, value) -> compound.method_10566(key.method_10714(), value));
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 number ? DataResult.success(number.method_10702())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        return input instanceof class_2499 list ? DataResult.success(list.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<class_2520> get(class_2520 input, String key) {
        if (!(input instanceof class_2487 compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        class_2520 value = compound.method_10580(key);
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
