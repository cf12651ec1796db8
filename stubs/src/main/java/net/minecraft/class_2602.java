// Stand-in for Minecraft 1.20.1's ClientPlayPacketListener (not the real game): plain, runs the mod's code.
package net.minecraft;

/** The client's handlers for the play packets sent here; each does nothing unless the client overrides it. */
public interface class_2602 extends class_2547 {
    /** onEntitySpawn */
    default void method_11112(class_2604 packet) {
    }

    /** onGameStateChange */
    default void method_11085(class_2668 packet) {
    }

    /** onPlayerList */
    default void method_11113(class_2703 packet) {
    }

    /** onWorldTimeUpdate */
    default void method_11079(class_2761 packet) {
    }

    /** onStopSound */
    default void method_11082(class_2770 packet) {
    }

    /** onPlaySound */
    default void method_11146(class_2767 packet) {
    }

    /** onGameMessage */
    default void method_43596(class_7439 packet) {
    }

    /** onStatistics */
    default void method_11129(class_2617 packet) {
    }

    /** onParticle */
    default void method_11077(class_2675 packet) {
    }

    /** onEntityStatusEffect */
    default void method_11084(class_2783 packet) {
    }
}
