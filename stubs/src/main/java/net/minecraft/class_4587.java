// Stand-in for Minecraft 1.20.1's MatrixStack (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> field_20898 = new ArrayDeque<>();

    public class_4587() {
        field_20898.add(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        field_20898.getLast().field_21327.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 entry = field_20898.getLast();
        entry.field_21327.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                entry.field_21328.scale(-1.0F);
            }
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        // Exact cube root, where the game uses a fast approximate inverse cube root, so normals
        // can differ slightly.
        float norm = (float) (1.0 / Math.cbrt(ix * iy * iz));
        entry.field_21328.scale(norm * ix, norm * iy, norm * iz);
    }

    public void method_22907(Quaternionf rotation) {
        class_4665 entry = field_20898.getLast();
        entry.field_21327.rotate(rotation);
        entry.field_21328.rotate(rotation);
    }

    public void method_22903() {
        class_4665 top = field_20898.getLast();
        field_20898.addLast(new class_4665(new Matrix4f(top.field_21327), new Matrix3f(top.field_21328)));
    }

    public void method_22909() {
        // Popping the base entry throws here; the game's stack just removes it.
        if (field_20898.size() <= 1) {
            throw new IllegalStateException("MatrixStack pop without push");
        }
        field_20898.removeLast();
    }

    public class_4665 method_23760() {
        return field_20898.getLast();
    }

    public static final class class_4665 {
        final Matrix4f field_21327;
        final Matrix3f field_21328;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.field_21327 = positionMatrix;
            this.field_21328 = normalMatrix;
        }

        public Matrix4f method_23761() {
            return field_21327;
        }

        public Matrix3f method_23762() {
            return field_21328;
        }
    }
}
