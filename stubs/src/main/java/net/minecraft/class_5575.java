// Stand-in for Minecraft 1.20.1's TypeFilter (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5575<B, T extends B> {
    /** instanceOf */
    static <B, T extends B> class_5575<B, T> method_31795(Class<T> cls) {
        return new class_5575<>() {
            @Override
            public T method_31796(B obj) {
                return cls.isInstance(obj) ? cls.cast(obj) : null;
            }

        };
    }

    /** downcast: null when the object is not a T. */
    T method_31796(B obj);
}
