// Stand-in for Minecraft 1.20.1's RaidManager (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Iterator;
import java.util.Map;

/** The world's raids by id, saved as the "raids" persistent state. */
public class class_3767 extends class_18 {
    private final Map<Integer, class_3765> field_16639 = new java.util.HashMap<>();
    private int field_16638;
    private int field_16637;

    public class_3767(class_3218 world) {
        this.field_16638 = 1;
        method_80();
    }

    /** tick: runs the raids, drops stopped ones, and marks itself dirty every 200 ticks. */
    public void method_16539() {
        field_16637++;
        Iterator<class_3765> iterator = field_16639.values().iterator();
        while (iterator.hasNext()) {
            class_3765 raid = iterator.next();
            raid.method_16509();
            if (raid.method_20022()) {
                iterator.remove();
                method_80();
            }
        }
        if (field_16637 % 200 == 0) {
            method_80();
        }
    }

    /** startRaid: a new raid centred on the player (no village points of interest here to centre it on). */
    public class_3765 method_16540(class_3222 player) {
        class_3765 raid = new class_3765(++field_16638, player.method_51469(), player.method_24515());
        field_16639.put(raid.method_16494(), raid);
        method_80();
        return raid;
    }

    /** getRaidAt: the nearest active raid whose centre's squared distance is under searchDistance. */
    public class_3765 method_19209(class_2338 pos, int searchDistance) {
        class_3765 nearest = null;
        double nearestDistance = searchDistance;
        for (class_3765 raid : field_16639.values()) {
            double distance = raid.method_16495().method_19770(class_243.method_24953(pos));
            if (raid.method_16504() && distance < nearestDistance) {
                nearest = raid;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** fromNbt */
    public static class_3767 method_77(class_3218 world, class_2487 nbt) {
        class_3767 manager = new class_3767(world);
        manager.field_16638 = nbt.method_10550("NextAvailableID");
        manager.field_16637 = nbt.method_10550("Tick");
        class_2499 raids = nbt.method_10554("Raids", 10);
        for (int i = 0; i < raids.size(); i++) {
            class_3765 raid = new class_3765(world, raids.method_10602(i));
            manager.field_16639.put(raid.method_16494(), raid);
        }
        manager.method_78(false);
        return manager;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        nbt.method_10569("NextAvailableID", field_16638);
        nbt.method_10569("Tick", field_16637);
        class_2499 raids = new class_2499();
        for (class_3765 raid : field_16639.values()) {
            raids.add(raid.method_16502(new class_2487()));
        }
        nbt.method_10566("Raids", raids);
        return nbt;
    }
}
