// Stand-in for Minecraft 1.20.1's CommandOutput (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_2165 {
    /** sendMessage */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback */
    boolean method_9200();

    /** shouldTrackOutput */
    boolean method_9202();
}
