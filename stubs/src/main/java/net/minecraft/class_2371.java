// Stand-in for Minecraft 1.20.1's DefaultedList (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/** A fixed-size list whose empty slots hold a default (ItemStack.EMPTY for inventories). */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> field_11190;
    private final E field_11191;

    protected class_2371(List<E> delegate, E initialElement) {
        this.field_11190 = delegate;
        this.field_11191 = initialElement;
    }

    /** ofSize */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        // The game's ofSize rejects a null default before filling; this stub accepts one, and
        // clear() on a non-empty list built that way then falls to AbstractList.clear, which the
        // fixed-size Arrays.asList list refuses with UnsupportedOperationException.
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        @SuppressWarnings("unchecked")
        List<E> list = (List<E>) Arrays.asList(values);
        return new class_2371<>(list, defaultValue);
    }

    @Override
    public E get(int index) {
        return field_11190.get(index);
    }

    @Override
    public E set(int index, E element) {
        return field_11190.set(index, java.util.Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        field_11190.add(index, java.util.Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return field_11190.remove(index);
    }

    @Override
    public int size() {
        return field_11190.size();
    }

    @Override
    public void clear() {
        if (field_11191 == null) {
            super.clear();
        } else {
            for (int i = 0; i < size(); i++) {
                set(i, field_11191);
            }
        }
    }
}
