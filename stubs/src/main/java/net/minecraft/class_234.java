// Stand-in for Minecraft 1.20.1's TimerCallback (not the real game): plain, runs the mod's code.
package net.minecraft;

@FunctionalInterface
public interface class_234<T> {
    /** call */
    void method_974(T server, class_236<T> events, long time);

    /** TimerCallback$Serializer: writes and reads one kind of callback under a type id. */
    abstract class class_235<T, C extends class_234<T>> {
        private final class_2960 id;
        private final Class<?> callbackClass;

        public class_235(class_2960 id, Class<?> callbackClass) {
            this.id = id;
            this.callbackClass = callbackClass;
        }

        /** getId */
        public class_2960 method_975() {
            return id;
        }

        /** getCallbackClass */
        public Class<?> method_976() {
            return callbackClass;
        }

        /** serialize */
        public abstract void method_977(class_2487 nbt, C callback);

        /** deserialize */
        public abstract C method_978(class_2487 nbt);
    }
}
