// Stand-in for Minecraft 1.20.1's ModelPartData (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_5610 {
    private final List<class_5604> field_27728;
    private final class_5603 field_27729;
    private final Map<String, class_5610> field_27730 = new LinkedHashMap<>();

    class_5610(List<class_5604> cuboidData, class_5603 rotationData) {
        this.field_27728 = cuboidData;
        this.field_27729 = rotationData;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 rotationData) {
        class_5610 child = new class_5610(builder.method_32107(), rotationData);
        // A second child with the same name replaces the first and drops its children; the game's
        // ModelPartData moves them onto the new child.
        field_27730.put(name, child);
        return child;
    }

    public class_630 method_32112(int textureWidth, int textureHeight) {
        Map<String, class_630> children = new LinkedHashMap<>();
        field_27730.forEach((name, data) -> children.put(name, data.method_32112(textureWidth, textureHeight)));
        List<class_630.class_628> cuboids = field_27728.stream()
            .map(data -> data.method_32093(textureWidth, textureHeight))
            .toList();
        class_630 part = new class_630(cuboids, children);
        part.method_41918(field_27729);
        part.method_32085(field_27729);
        return part;
    }
}
