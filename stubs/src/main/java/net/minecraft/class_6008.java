// Stand-in for Minecraft 1.20.1's Weighted (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_6008 {
    /** getWeight */
    class_6007 method_34979();

    /** Weighted$Absent: a weighted thing that is its own data (e.g. SpawnSettings$SpawnEntry) */
    class class_6009 implements class_6008 {
        private final class_6007 weight;

        public class_6009(int weight) {
            this(class_6007.method_34977(weight));
        }

        public class_6009(class_6007 weight) {
            this.weight = weight;
        }

        @Override
        public class_6007 method_34979() {
            return weight;
        }
    }
}
