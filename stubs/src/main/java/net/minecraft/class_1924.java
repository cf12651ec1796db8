// Stand-in for Minecraft 1.20.1's EntityView (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public interface class_1924 {
    /** getOtherEntities */
    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate);

    /** getEntitiesByType */
    <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate);

    /** getPlayers */
    List<? extends class_1657> method_18456();

    /** getClosestPlayer: maxDistance below 0 means any distance; ignoreCreative skips creative players too. */
    default class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_1657 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1657 player : method_18456()) {
            if (player.method_7325() || (ignoreCreative && player.method_7337()) || !player.method_5805()) {
                continue;
            }
            double distance = player.method_5649(x, y, z);
            if ((maxDistance < 0.0 || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                closest = player;
            }
        }
        return closest;
    }
}
