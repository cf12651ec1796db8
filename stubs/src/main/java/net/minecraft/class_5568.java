// Stand-in for Minecraft 1.20.1's EntityLike (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;
import java.util.stream.Stream;

public interface class_5568 {
    /** getId */
    int method_5628();

    /** getUuid */
    UUID method_5667();

    /** getBlockPos */
    class_2338 method_24515();

    /** getBoundingBox */
    class_238 method_5829();

    /** streamSelfAndPassengers */
    Stream<? extends class_5568> method_24204();

    /** shouldSave */
    boolean method_31746();
}
