// Stand-in for Minecraft 1.20.1's IntegratedServer (not the real game): the server a client runs in its own JVM,
// hosted by the client's player. Plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(Path runDirectory, GameProfile hostProfile) {
        super(runDirectory, false);
        setHostProfile(hostProfile);
    }

    /** The client's local player connects: the server's player manager lets it in (JOIN fires there). */
    public class_3222 connectLocalPlayer(GameProfile profile) {
        return method_3760().join(profile);
    }
}
