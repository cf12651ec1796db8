// Stand-in for Minecraft 1.20.1's EntityRenderer (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected float field_4673;

    protected class_897(class_5617.class_5618 ctx) {
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        if (!entity.method_5727(x, y, z)) {
            return false;
        }
        return frustum.method_23093(entity.method_5829().method_1014(0.5));
    }

    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    public abstract class_2960 method_3931(T entity);
}
