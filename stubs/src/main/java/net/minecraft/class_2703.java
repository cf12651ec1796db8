// Stand-in for Minecraft 1.20.1's PlayerListS2CPacket (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class class_2703 implements class_2596<class_2602> {
    private final EnumSet<class_5893> field_40698;
    private final List<class_2705> field_12369;

    public class_2703(class_5893 action, class_3222 player) {
        this.field_40698 = EnumSet.of(action);
        this.field_12369 = List.of(new class_2705(player));
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11113(this);
    }

    /** getActions */
    public EnumSet<class_5893> method_46327() {
        return field_40698;
    }

    /** getEntries */
    public List<class_2705> method_46329() {
        return field_12369;
    }

    /** PlayerListS2CPacket$Action */
    public enum class_5893 {
        /** ADD_PLAYER */
        field_29136,
        /** UPDATE_GAME_MODE */
        field_29137
    }

    /** PlayerListS2CPacket$Entry: profileId = comp_1106, profile = comp_1107, listed = comp_1108, latency = comp_1109, gameMode = comp_1110, displayName = comp_1111 */
    public record class_2705(UUID comp_1106, GameProfile comp_1107, boolean comp_1108, int comp_1109, class_1934 comp_1110, class_2561 comp_1111) {
        public class_2705(class_3222 player) {
            this(player.method_5667(), player.method_7334(), true, 0, player.field_13974.method_14257(), null);
        }
    }
}
