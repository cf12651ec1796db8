// Stand-in for Minecraft 1.20.1's DimensionType (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.OptionalLong;

/** Only the components the stand-in uses. fixedTime = comp_641, hasSkyLight = comp_642, hasCeiling = comp_643, bedWorks = comp_648, minY = comp_651, height = comp_652. */
public record class_2874(OptionalLong comp_641, boolean comp_642, boolean comp_643, boolean comp_648, int comp_651, int comp_652) {
    /** The overworld's: day cycle, sky light, beds work, y -64 to 320. */
    public static final class_2874 OVERWORLD = new class_2874(OptionalLong.empty(), true, false, true, -64, 384);
    /** The nether's. */
    public static final class_2874 THE_NETHER = new class_2874(OptionalLong.of(18000L), false, true, false, 0, 256);
    /** The end's. */
    public static final class_2874 THE_END = new class_2874(OptionalLong.of(6000L), false, false, false, 0, 256);

    /** hasFixedTime */
    public boolean method_29960() {
        return comp_641.isPresent();
    }
}
