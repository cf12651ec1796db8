// Stand-in for Minecraft 1.20.1's BedBlock (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2244 extends class_2248 {
    public class_2244(class_4970.class_2251 settings) {
        super(settings);
    }

    /** onUse: lie down when beds work here and it is night or thundering; otherwise say why not. */
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (world.method_8608()) {
            return class_1269.field_5812;
        }
        if (!world.method_8597().comp_648()) {
            return class_1269.field_5812;
        }
        if (world.method_8530() && !world.method_8546()) {
            player.method_7353(class_2561.method_43471("block.minecraft.bed.no_sleep"), true);
            return class_1269.field_5812;
        }
        if (!player.method_6113()) {
            player.method_18403(pos);
        }
        return class_1269.field_5812;
    }
}
