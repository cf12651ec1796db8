// Stand-in for Minecraft 1.20.1's ClientPlayerEntity (not the real game): the client's own player. Its position, look,
// health and game mode follow its twin on the integrated server each tick, as the server's packets would make them.
// Plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public class_744 field_3913;
    private boolean creative;
    private boolean spectator;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
        super(world, world.method_43126(), 0.0F, profile);
        this.field_3913 = new class_743(client.field_1690);
    }

    /** Takes over what the server says about this player: id, position, look, health and game mode. */
    void syncFromServer(class_3222 serverPlayer) {
        method_5838(serverPlayer.method_5628());
        method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
            serverPlayer.method_36454(), serverPlayer.method_36455());
        method_6033(serverPlayer.method_6032());
        this.creative = serverPlayer.method_7337();
        this.spectator = serverPlayer.method_7325();
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    public boolean method_7337() {
        return creative;
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }
}
