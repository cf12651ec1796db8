// Stand-in for Minecraft 1.20.1's CommandOutput (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2165 {
    /** DUMMY: drops everything. */
    class_2165 field_17395 = new class_2165() {
        @Override
        public void method_43496(class_2561 message) {
        }

        @Override
        public boolean method_9200() {
            return false;
        }

        @Override
        public boolean method_9202() {
            return false;
        }

        @Override
        public boolean method_9201() {
            return false;
        }
    };

    /** sendMessage */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback */
    boolean method_9200();

    /** shouldTrackOutput */
    boolean method_9202();

    /** shouldBroadcastConsoleToOps */
    boolean method_9201();
}
