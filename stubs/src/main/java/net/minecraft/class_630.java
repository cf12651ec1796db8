// Stand-in for Minecraft 1.20.1's ModelPart (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3675;
    public float field_3654;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    public boolean field_3665 = true;
    public boolean field_38456;
    private final List<class_628> field_3663;
    private final Map<String, class_630> field_3661;
    private class_5603 field_37941 = class_5603.field_27701;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    public void method_41918(class_5603 transform) {
        this.field_37941 = transform;
    }

    public void method_32085(class_5603 transform) {
        this.field_3657 = transform.field_27702;
        this.field_3656 = transform.field_27703;
        this.field_3655 = transform.field_27704;
        this.field_3654 = transform.field_27705;
        this.field_3675 = transform.field_27706;
        this.field_3674 = transform.field_27707;
    }

    public void method_41923() {
        method_32085(field_37941);
        this.field_37938 = 1.0F;
        this.field_37939 = 1.0F;
        this.field_37940 = 1.0F;
    }

    public void method_17138(class_630 part) {
        this.field_37938 = part.field_37938;
        this.field_37939 = part.field_37939;
        this.field_37940 = part.field_37940;
        this.field_3654 = part.field_3654;
        this.field_3675 = part.field_3675;
        this.field_3674 = part.field_3674;
        this.field_3657 = part.field_3657;
        this.field_3656 = part.field_3656;
        this.field_3655 = part.field_3655;
    }

    public boolean method_41919(String child) {
        return field_3661.containsKey(child);
    }

    public class_630 method_32086(String name) {
        class_630 part = field_3661.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public Stream<class_630> method_32088() {
        return Stream.concat(Stream.of(this), field_3661.values().stream().flatMap(class_630::method_32088));
    }

    public void method_41920(Vector3f vec) {
        this.field_3657 += vec.x();
        this.field_3656 += vec.y();
        this.field_3655 += vec.z();
    }

    public void method_41922(Vector3f vec) {
        this.field_3654 += vec.x();
        this.field_3675 += vec.y();
        this.field_3674 += vec.z();
    }

    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!field_3665 || field_3663.isEmpty() && field_3661.isEmpty()) {
            return;
        }
        matrices.method_22903();
        method_22703(matrices);
        if (!field_38456) {
            for (class_628 cuboid : field_3663) {
                cuboid.render(matrices.method_23760(), vertices, light, overlay, red, green, blue, alpha);
            }
        }
        for (class_630 child : field_3661.values()) {
            child.method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
        }
        matrices.method_22909();
    }

    /** A box of the part: six textured quads in the usual box unwrap of the skin texture. */
    public static final class class_628 {
        private static final int[][] FACES = {
            {5, 4, 0, 1}, {2, 3, 7, 6}, {0, 4, 7, 3}, {1, 0, 3, 2}, {5, 1, 2, 6}, {4, 5, 6, 7}
        };
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
        private final Vector3f[] corners = new Vector3f[8];
        private final float[][] uvs = new float[6][];

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
            float minX = x - extraX;
            float minY = y - extraY;
            float minZ = z - extraZ;
            float maxX = x + sizeX + extraX;
            float maxY = y + sizeY + extraY;
            float maxZ = z + sizeZ + extraZ;
            // Only the x bounds swap here, whereas Minecraft's mirrored cuboid also reverses each
            // face's vertex order and negates the x of its normals.
            if (mirror) {
                float swap = maxX;
                maxX = minX;
                minX = swap;
            }
            for (int i = 0; i < 8; i++) {
                corners[i] = new Vector3f((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
            }
            float dx = sizeX;
            float dy = sizeY;
            float dz = sizeZ;
            float[][] rects = {
                {u + dz, v, u + dz + dx, v + dz}, {u + dz + dx, v + dz, u + dz + dx + dx, v},
                {u, v + dz, u + dz, v + dz + dy}, {u + dz, v + dz, u + dz + dx, v + dz + dy},
                {u + dz + dx, v + dz, u + dz + dx + dz, v + dz + dy}, {u + dz + dx + dz, v + dz, u + dz + dx + dz + dx, v + dz + dy}
            };
            for (int i = 0; i < 6; i++) {
                uvs[i] = new float[] {rects[i][0] / textureWidth, rects[i][1] / textureHeight, rects[i][2] / textureWidth, rects[i][3] / textureHeight};
            }
        }

        void render(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
            Matrix4f position = entry.method_23761();
            Matrix3f normalMatrix = entry.method_23762();
            for (int face = 0; face < 6; face++) {
                Vector3f normal = normalMatrix.transform(new Vector3f(NORMALS[face]));
                float[] uv = uvs[face];
                float[][] corner = {{uv[2], uv[1]}, {uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}};
                for (int i = 0; i < 4; i++) {
                    Vector3f c = corners[FACES[face][i]];
                    Vector4f p = position.transform(new Vector4f(c.x() / 16.0F, c.y() / 16.0F, c.z() / 16.0F, 1.0F));
                    vertices.method_23919(p.x(), p.y(), p.z(), red, green, blue, alpha, corner[i][0], corner[i][1],
                        overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
