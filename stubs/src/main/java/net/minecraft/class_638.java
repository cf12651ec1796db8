// Stand-in for Minecraft 1.20.1's ClientWorld (not the real game): the client's view of the integrated server's world
// in the same JVM (its blocks and entities, as the server's packets would show them; the local player stands in for
// its server twin). Plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    private class_3218 serverWorld;

    public class_638(class_634 handler, class_3218 serverWorld) {
        super(serverWorld.method_8401(), serverWorld.method_27983(), serverWorld.method_8597(), true);
        this.serverWorld = serverWorld;
    }

    /** The local player changed dimension on the server: the client now shows that world. */
    void setServerWorld(class_3218 world) {
        this.serverWorld = world;
    }

    private class_1297 asSeen(class_1297 entity) {
        class_746 local = class_310.method_1551().field_1724;
        return local != null && entity.method_5667().equals(local.method_5667()) ? local : entity;
    }

    @Override
    protected class_2818 chunkAt(int chunkX, int chunkZ) {
        return serverWorld.method_8497(chunkX, chunkZ);
    }

    @Override
    protected Iterable<class_1297> entities() {
        List<class_1297> seen = new ArrayList<>();
        for (class_1297 entity : serverWorld.entities()) {
            if (!entity.method_31481()) {
                seen.add(asSeen(entity));
            }
        }
        return seen;
    }

    public Iterable<class_1297> method_18112() {
        return entities();
    }

    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1657 player : serverWorld.method_18456()) {
            players.add((class_1657) asSeen(player));
        }
        return players;
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }
}
