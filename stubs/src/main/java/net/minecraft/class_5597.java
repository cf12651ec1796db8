// Stand-in for Minecraft 1.20.1's SinglePartEntityModel (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

/**
 * Draws only the root part, and a named part is taken from the first traversed part that holds
 * that child.
 */
public abstract class class_5597<E extends class_1297> extends class_583<E> {
    public class_5597() {
        this(class_1921::method_23578);
    }

    public class_5597(Function<class_2960, class_1921> layerFactory) {
        super(layerFactory);
    }

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        method_32008().method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
    }

    public abstract class_630 method_32008();

    public Optional<class_630> method_41909(String name) {
        if (name.equals("root")) {
            return Optional.of(method_32008());
        }
        return method_32008().method_32088()
            .filter(part -> part.method_41919(name))
            .findFirst()
            .map(part -> part.method_32086(name));
    }
}
