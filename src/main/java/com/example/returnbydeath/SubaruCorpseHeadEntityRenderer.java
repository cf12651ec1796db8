/*
 * Draws the detached head as a player-skinned cube, rotated by the entity's interpolated yaw,
 * pitch and roll, with any worn helmet drawn over it. The skin is chosen in order of preference:
 * the owner's player-list entry, then a skin built from stored texture properties and cached in a
 * shared map, then a default skin by UUID or a default without one. getHeadCameraPose() repeats
 * the render transform chain to derive a camera position and orientation at the head's eye point.
 * Any change to the rotation order in one place must be matched in the other.
 */
package com.example.returnbydeath;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1768;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5597;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5617;
import net.minecraft.class_630;
import net.minecraft.class_640;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class SubaruCorpseHeadEntityRenderer extends class_897<SubaruCorpseHeadEntity> {
    /**
     * Eye offset in the head's local, flipped space, applied after the same rotations used for
     * drawing.
     */
    private static final float HEAD_CAMERA_LOCAL_EYE_Y = -0.05F;
    private static final float HEAD_CAMERA_LOCAL_EYE_Z = -0.253125F;
    private static final String TEXTURES_PROPERTY_NAME = "textures";
    /**
     * Joins texture value and signature into one cache key. For example, the pairs "ab"/"c" and
     * "a"/"bc" give different keys.
     */
    private static final String SKIN_CACHE_KEY_SEPARATOR = "\n";
    /**
     * A static map shared by every renderer instance. Each distinct value and signature pair loads
     * a skin once and then reuses that result.
     */
    private static final Map<String, class_2960> PROFILE_SKIN_CACHE = new ConcurrentHashMap<>();

    private final HeadModel model;
    private final HeadModel helmetModel;

    public SubaruCorpseHeadEntityRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = createSkinModel();
        // A dilation of 1.0 makes the helmet cube larger than the skin cube, whose hat layer uses
        // 0.5, so the helmet is drawn outside both.
        this.helmetModel = createHelmetModel(new class_5605(1.0F));
        this.field_4673 = 0.2F;
    }

    /**
     * Returning true means the head is drawn no matter what the frustum test would say.
     */
    @Override
    public boolean method_3933(SubaruCorpseHeadEntity entity, class_4604 frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void method_3936(
            SubaruCorpseHeadEntity entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        // The rotations are yaw, then pitch, then roll, followed by a flip of X and Y.
        // getHeadCameraPose() uses the same order, so the two stay aligned.
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - entity.method_5705(tickDelta)));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(entity.method_5695(tickDelta)));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(entity.getRoll(tickDelta)));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(method_3931(entity)));
        this.model.method_2828(matrices, vertices, light, class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);
        renderHelmet(entity, matrices, vertexConsumers, light);
        // The stack is popped before the superclass call, so the superclass draws in the unrotated
        // entity space.
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /**
     * The player-list skin comes first. Next is the cached profile skin, which is only tried when
     * a texture value exists, and last is a default from class_1068.
     */
    @Override
    public class_2960 method_3931(SubaruCorpseHeadEntity entity) {
        class_2960 playerListSkin = getPlayerListSkin(entity);
        if (playerListSkin != null) {
            return playerListSkin;
        }
        String skinTextureValue = entity.getSkinTextureValue();
        if (!skinTextureValue.isEmpty()) {
            String cacheKey = skinTextureValue + SKIN_CACHE_KEY_SEPARATOR + entity.getSkinTextureSignature();
            return PROFILE_SKIN_CACHE.computeIfAbsent(cacheKey, ignored -> loadProfileSkin(entity));
        }
        // Without an owner UUID, the no-argument default is used.
        return entity.getOwnerUuid()
                .map(class_1068::method_4648)
                .orElseGet(class_1068::method_4649);
    }

    /**
     * Builds a fresh matrix stack at the interpolated world position and applies the render
     * transform plus the eye offset. The translation and rotation are then read back as a
     * world-space pose.
     */
    static SubaruCorpseEntityRenderer.HeadCameraPose getHeadCameraPose(SubaruCorpseHeadEntity entity, float tickDelta) {
        class_4587 matrices = new class_4587();
        class_243 entityPos = entity.method_30950(tickDelta);
        matrices.method_22904(entityPos.field_1352, entityPos.field_1351, entityPos.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - entity.method_5705(tickDelta)));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(entity.method_5695(tickDelta)));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(entity.getRoll(tickDelta)));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, HEAD_CAMERA_LOCAL_EYE_Y, HEAD_CAMERA_LOCAL_EYE_Z);

        Matrix4f headMatrix = matrices.method_23760().method_23761();
        Vector3f position = headMatrix.getTranslation(new Vector3f());
        // The extra half turn about X undoes the flip from the -1 scale, so the derived forward
        // vector points out of the face.
        Quaternionf rotation = headMatrix.getNormalizedRotation(new Quaternionf()).rotateX((float) Math.PI).normalize();
        Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
        // Yaw and pitch follow from the forward vector. For example, (0, 0, 1) gives yaw 0 and
        // pitch 0, and (-1, 0, 0) gives yaw 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        float pitch = (float) Math.toDegrees(Math.asin(-forward.y));
        return new SubaruCorpseEntityRenderer.HeadCameraPose(new class_243(position.x, position.y, position.z), rotation, yaw, pitch);
    }

    /**
     * Returns null when there is no network handler, no owner UUID, no list entry, or
     * method_2967() is false on the entry. Any of these sends the caller on to the later skin
     * sources.
     */
    private static class_2960 getPlayerListSkin(SubaruCorpseHeadEntity entity) {
        class_310 client = class_310.method_1551();
        if (client.method_1562() == null || entity.getOwnerUuid().isEmpty()) {
            return null;
        }

        class_640 entry = client.method_1562().method_2871(entity.getOwnerUuid().get());
        if (entry == null || !entry.method_2967()) {
            return null;
        }

        return entry.method_2968();
    }

    /**
     * Builds a profile holding only the stored textures property, and adds the signature only when
     * one was saved. An empty owner name is passed as null. Because this result is cached by value
     * and signature, it is computed once per pair.
     */
    private static class_2960 loadProfileSkin(SubaruCorpseHeadEntity entity) {
        if (entity.getOwnerUuid().isEmpty()) {
            return class_1068.method_4649();
        }

        String ownerName = entity.getOwnerName();
        GameProfile profile = new GameProfile(
                entity.getOwnerUuid().get(),
                ownerName.isEmpty() ? null : ownerName
        );
        String skinTextureSignature = entity.getSkinTextureSignature();
        Property property = skinTextureSignature.isEmpty()
                ? new Property(TEXTURES_PROPERTY_NAME, entity.getSkinTextureValue())
                : new Property(TEXTURES_PROPERTY_NAME, entity.getSkinTextureValue(), skinTextureSignature);
        profile.getProperties().put(TEXTURES_PROPERTY_NAME, property);
        return class_310.method_1551().method_1582().method_44705(profile);
    }

    /**
     * Only items of type class_1738 whose method_7685() is the class_1304.field_6169 slot are
     * drawn. Anything else, including an empty stack, draws nothing.
     */
    private void renderHelmet(
            SubaruCorpseHeadEntity entity,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        class_1799 stack = entity.getHeadStack();
        class_1792 item = stack.method_7909();
        if (!(item instanceof class_1738 armorItem) || armorItem.method_7685() != class_1304.field_6169) {
            return;
        }

        // Copies the skin model's part transforms so the helmet lines up with the head cube.
        this.helmetModel.copyTransformsFrom(this.model);

        // Items of type class_1768 draw two passes. The base layer is tinted with the item's
        // colour, and the overlay layer is drawn untinted.
        if (item instanceof class_1768 dyeableItem) {
            int color = dyeableItem.method_7800(stack);
            renderHelmetParts(stack, armorItem, null, color, matrices, vertexConsumers, light);
            renderHelmetParts(stack, armorItem, "overlay", 0xFFFFFF, matrices, vertexConsumers, light);
            return;
        }

        renderHelmetParts(stack, armorItem, null, 0xFFFFFF, matrices, vertexConsumers, light);
    }

    private void renderHelmetParts(
            class_1799 stack,
            class_1738 armorItem,
            String overlay,
            int color,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        // Unpacks a 0xRRGGBB integer into 0..1 channels. For example, 0xA06540 gives about 0.627,
        // 0.396 and 0.251, and 0xFFFFFF gives 1, 1, 1.
        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;

        class_1921 renderLayer = class_1921.method_25448(getArmorTexture(armorItem, overlay));
        class_4588 vertices = class_918.method_27952(vertexConsumers, renderLayer, false, stack.method_7958());
        this.helmetModel.method_2828(matrices, vertices, light, class_4608.field_21444, red, green, blue, 1.0F);
    }

    /**
     * Splits a namespaced material name at the first colon. For example, "mymod:steel" with
     * overlay "overlay" gives mymod:textures/models/armor/steel_layer_1_overlay.png. A name with
     * no colon falls under the "minecraft" namespace.
     */
    private static class_2960 getArmorTexture(class_1738 armorItem, String overlay) {
        String materialName = armorItem.method_7686().method_7694();
        String namespace = "minecraft";
        String textureName = materialName;

        int separator = materialName.indexOf(':');
        if (separator >= 0) {
            namespace = materialName.substring(0, separator);
            textureName = materialName.substring(separator + 1);
        }

        String suffix = overlay == null ? "" : "_" + overlay;
        return new class_2960(namespace, "textures/models/armor/" + textureName + "_layer_1" + suffix + ".png");
    }

    /**
     * Two 8×8×8 cubes on a 64×64 texture. The base is sampled at 0,0 and a 0.5-dilated outer layer
     * at 32,0.
     */
    private static HeadModel createSkinModel() {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();
        class_5605 hat = new class_5605(0.5F);

        root.method_32117(
                "head",
                class_5606.method_32108()
                        .method_32101(0, 0).method_32097(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .method_32101(32, 0).method_32098(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, hat),
                class_5603.field_27701
        );

        return new HeadModel(class_5607.method_32110(modelData, 64, 64).method_32109());
    }

    /**
     * A single cube on a 64×32 texture, with its dilation supplied by the caller.
     */
    private static HeadModel createHelmetModel(class_5605 dilation) {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();

        root.method_32117(
                "head",
                class_5606.method_32108()
                        .method_32101(0, 0).method_32098(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation),
                class_5603.field_27701
        );

        return new HeadModel(class_5607.method_32110(modelData, 64, 32).method_32109());
    }

    /**
     * Holds the root part and its "head" child. Root and head are the two parts
     * copyTransformsFrom() transfers between models.
     */
    @Environment(EnvType.CLIENT)
    private static final class HeadModel extends class_5597<SubaruCorpseHeadEntity> {
        private final class_630 root;
        private final class_630 head;

        private HeadModel(class_630 root) {
            this.root = root;
            this.head = root.method_32086("head");
        }

        @Override
        public class_630 method_32008() {
            return this.root;
        }

        /**
         * Left empty because all orientation comes from the matrix stack in the renderer, so the
         * model parts are never posed per entity.
         */
        @Override
        public void method_2819(
                SubaruCorpseHeadEntity entity,
                float limbAngle,
                float limbDistance,
                float animationProgress,
                float headYaw,
                float headPitch
        ) {
        }

        private void copyTransformsFrom(HeadModel model) {
            this.root.method_17138(model.root);
            this.head.method_17138(model.head);
        }
    }
}
