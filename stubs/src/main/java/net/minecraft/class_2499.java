// Stand-in for Minecraft 1.20.1's NbtList (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> elements = new ArrayList<>();
    private byte heldType = END_TYPE;

    @Override
    public byte method_10711() {
        return LIST_TYPE;
    }

    /** getHeldType */
    public byte method_10601() {
        return heldType;
    }

    /** copy */
    public class_2499 method_10612() {
        class_2499 copy = new class_2499();
        copy.heldType = heldType;
        for (class_2520 element : elements) {
            copy.elements.add(element.method_10707());
        }
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return method_10612();
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        // The game also resets its held type to 0 here when the list is empty; this write leaves
        // heldType unchanged.
        output.writeByte(elements.isEmpty() ? END_TYPE : heldType);
        output.writeInt(elements.size());
        for (class_2520 element : elements) {
            element.method_10713(output);
        }
    }

    private void checkType(class_2520 element) {
        if (element == null) {
            throw new NullPointerException("null NBT list element");
        }
        if (elements.isEmpty()) {
            heldType = element.method_10711();
        } else if (element.method_10711() != heldType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711()
                    + " to list of " + heldType);
        }
    }

    @Override
    public class_2520 get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        // Size 0 or 1 skips the check and adopts the new type; the game rejects a different type
        // whenever its held type is set.
        if (elements.size() > 1) {
            checkType(element);
        } else {
            heldType = element.method_10711();
        }
        return elements.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        checkType(element);
        elements.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        // heldType is kept even when this empties the list; the game resets it to 0.
        return elements.remove(index);
    }

    /** getCompound */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2487 compound
                ? compound : new class_2487();
    }

    /** getFloat */
    public float method_10604(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2494 number
                ? number.method_10700() : 0.0F;
    }

    /** getDouble */
    public double method_10611(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2489 number
                ? number.method_10697() : 0.0D;
    }

    /** getString: the text of a string element, else the element's text form */
    public String method_10608(int index) {
        if (index < 0 || index >= elements.size()) {
            return "";
        }
        class_2520 element = elements.get(index);
        return element instanceof class_2519 ? element.method_10714() : element.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2499 list && list.elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(elements.get(i));
        }
        return builder.append(']').toString();
    }
}
