// Stand-in for Minecraft 1.20.1's DefaultParticleType (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A particle with no parameters: the type is its own effect. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    private final String id;

    protected class_2400(String id) {
        this.id = id;
    }

    @Override
    public class_2400 method_10295() {
        return this;
    }

    @Override
    public String method_10293() {
        return "minecraft:" + id;
    }

    @Override
    public String toString() {
        return method_10293();
    }
}
