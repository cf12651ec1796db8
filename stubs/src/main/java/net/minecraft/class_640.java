// Stand-in for Minecraft 1.20.1's PlayerListEntry (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile field_3741;

    public class_640(GameProfile profile, boolean secureChatEnforced) {
        this.field_3741 = profile;
    }

    public boolean method_2967() {
        return class_1071.skinHash(field_3741) != null;
    }

    public class_2960 method_2968() {
        if (!method_2967()) {
            return class_1068.method_4648(field_3741.getId());
        }
        return class_310.method_1551().method_1582().method_44705(field_3741);
    }
}
