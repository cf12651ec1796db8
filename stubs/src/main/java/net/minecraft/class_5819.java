// Stand-in for Minecraft 1.20.1's Random (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5819 {
    /** create */
    static class_5819 method_43047() {
        return method_43049(System.nanoTime());
    }

    /** create */
    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float method_43057() {
                return random.nextFloat();
            }

        };
    }

    /** nextInt */
    int method_43048(int bound);

    /** nextFloat */
    float method_43057();
}
