// Stand-in for Fabric API's EntitySleepEvents (not the real library): plain, runs the mod's code.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;

public final class EntitySleepEvents {
    /** Fired for each sleeping player when sleeping would reset the time; any false keeps the time. */
    public static final Event<AllowResettingTime> ALLOW_RESETTING_TIME = EventFactory.createArrayBacked(AllowResettingTime.class, listeners -> player -> {
        for (AllowResettingTime listener : listeners) {
            if (!listener.allowResettingTime(player)) {
                return false;
            }
        }
        return true;
    });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface AllowResettingTime {
        boolean allowResettingTime(class_1657 player);
    }
}
