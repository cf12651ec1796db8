// Stand-in for Minecraft 1.20.1's GameMessageS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

/** content = comp_763, overlay = comp_906 */
public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_2602> {
    @Override
    public void method_11054(class_2602 listener) {
        listener.method_43596(this);
    }
}
