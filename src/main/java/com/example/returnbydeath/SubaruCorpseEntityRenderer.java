/*
 * Draws a client-side corpse as a player-shaped body posed by a keyframed death animation, then
 * draws its armor layers and held items on top. The render method flips and shifts the pose stack,
 * poses the per-renderer model, then draws body, armor and held items in that order, because armor
 * copies the posed part transforms and items attach to the posed arm parts. The skin comes from
 * the live player list, then from stored texture properties cached by value and signature, then
 * from a default derived from the owner UUID. A separate static model replays the same animation
 * to produce a head-mounted camera pose.
 */
package com.example.returnbydeath;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_1087;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1738;
import net.minecraft.class_1768;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_238;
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
import net.minecraft.class_7184;
import net.minecraft.class_7187;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each renderer owns one mutable CorpseModel whose part transforms are overwritten every frame, so
 * anything that reads those transforms must run after applyDeathAnimation within the same render
 * call.
 */
@Environment(EnvType.CLIENT)
public class SubaruCorpseEntityRenderer extends class_897<SubaruCorpseEntity> {

    /**
     * Amount by which the entity's bounding box is grown before the frustum test in method_3933.
     */
    private static final double ANIMATION_VISIBILITY_EXPANSION = 16.0;
    /**
     * Eye offsets are applied after the root and head part transforms in createHeadCameraPose, so
     * they are measured in the head's local frame, not in world space.
     */
    private static final float HEAD_CAMERA_LOCAL_EYE_Y = -0.3f;
    private static final float HEAD_CAMERA_LOCAL_EYE_Z = -0.253125f;
    private static final String TEXTURES_PROPERTY_NAME = "textures";
    /**
     * Joins texture value and signature into one cache key, so value "ab" with signature "c" and
     * value "a" with signature "bc" stay distinct as long as neither string contains a newline.
     */
    private static final String SKIN_CACHE_KEY_SEPARATOR = "\n";

    /**
     * Shared by all renderers and used only by getHeadCameraPose, so camera queries never
     * overwrite the pose of an instance model that is in the middle of rendering.
     */
    private static final CorpseModel CAMERA_POSE_MODEL = createModel();
    /**
     * No entry is ever removed here. Because computeIfAbsent loads through the entity that first
     * supplied a key, that entity's owner UUID and name decide the profile cached for every later
     * entity with the same value and signature.
     */
    private static final Map<String, class_2960> PROFILE_SKIN_CACHE = new ConcurrentHashMap<>();

    private final CorpseModel model;
    /**
     * The inner model, with dilation 0.5, is used only for slot field_6172. The outer model, with
     * 1.0, covers the other three armor slots, so the outer layer sits further from the body.
     */
    private final ArmorCorpseModel innerArmorModel;
    private final ArmorCorpseModel outerArmorModel;
    private final class_918 itemRenderer;

    /**
     * Scratch vector reused across frames for the animation call; getHeadCameraPose passes its own
     * fresh vector instead.
     */
    private final Vector3f animationVector = new Vector3f();

    public SubaruCorpseEntityRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = createModel();
        this.innerArmorModel = createArmorModel(new class_5605(0.5f));
        this.outerArmorModel = createArmorModel(new class_5605(1.0f));
        this.itemRenderer = context.method_32168();
        this.field_4673 = 0.35f;
    }

    @Override
    public boolean method_3933(SubaruCorpseEntity entity, class_4604 frustum, double x, double y, double z) {
        // The entity's own check with the camera coordinates can reject the entity outright; only
        // if it passes is the enlarged box tested against the frustum.
        if (!entity.method_5727(x, y, z)) {
            return false;
        }

        // Animations can move the body outside the entity's bounding box, so cull against a larger box.
        class_238 visibilityBox = entity.method_5829().method_1014(ANIMATION_VISIBILITY_EXPANSION);
        return frustum.method_23093(visibilityBox);
    }

    @Override
    public void method_3936(SubaruCorpseEntity entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();

        // Rotating by 180 minus the entity's yaw and then scaling X and Y by −1 maps the part
        // coordinates, where Y grows downward (legs pivot at y 12 and extend 12 more), to world
        // space. The shift then raises the model so the leg bottoms at 24 units sit 0.001 above
        // the entity origin when a unit is 1/16 block (1.501 − 24/16).
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - entity.method_36454()));
        matrices.method_22905(-1f, -1f, 1f);
        matrices.method_22904(0.0, -1.501, 0.0);

        // Must come before every draw below: renderArmor copies these part transforms and
        // renderHeldItem reads the arm transforms.
        model.applyDeathAnimation(entity, entity.getAnimationProgressTicks(tickDelta), this.animationVector);

        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(method_3931(entity)));
        model.method_2828(matrices, vertices, light, class_4608.field_21444, 1f, 1f, 1f, 1f);
        renderArmor(entity, matrices, vertexConsumers, light);
        renderHeldItems(entity, matrices, vertexConsumers, light);

        // Popped before the superclass call, so it receives the stack exactly as it was passed in.
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    @Override
    public class_2960 method_3931(SubaruCorpseEntity entity) {
        // Order of preference: a skin from the current player list, then a skin built from stored
        // texture properties, then the UUID-based default, then the generic default when no owner
        // UUID is stored.
        class_2960 playerListSkin = getPlayerListSkin(entity);
        if (playerListSkin != null) {
            return playerListSkin;
        }

        String skinTextureValue = entity.getSkinTextureValue();
        if (!skinTextureValue.isEmpty()) {
            String cacheKey = skinTextureValue + SKIN_CACHE_KEY_SEPARATOR + entity.getSkinTextureSignature();
            // The key ignores the owner UUID, so two corpses with the same stored texture value
            // and signature share one cached identifier.
            return PROFILE_SKIN_CACHE.computeIfAbsent(cacheKey, ignored -> loadProfileSkin(entity));
        }

        return entity.getOwnerUuid()
            .map(class_1068::method_4648)
            .orElseGet(class_1068::method_4649);
    }

    /**
     * Returns null when there is no network handler, the owner UUID is absent, no player-list
     * entry exists for it, or the entry's method_2967 check fails. The caller treats null as "try
     * the next source".
     */
    private static class_2960 getPlayerListSkin(SubaruCorpseEntity entity) {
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

    private static class_2960 loadProfileSkin(SubaruCorpseEntity entity) {
        if (entity.getOwnerUuid().isEmpty()) {
            // An identifier returned here is still cached by method_3931 under the texture key, so
            // a later corpse with the same texture but with an owner also gets this default.
            return class_1068.method_4649();
        }

        String ownerName = entity.getOwnerName();
        // An empty stored name becomes a null profile name rather than an empty one.
        GameProfile profile = new GameProfile(entity.getOwnerUuid().get(), ownerName.isEmpty() ? null : ownerName);
        String skinTextureSignature = entity.getSkinTextureSignature();
        // An unsigned property is built when no signature is stored; otherwise the signature is
        // attached.
        Property textures = skinTextureSignature.isEmpty()
            ? new Property(TEXTURES_PROPERTY_NAME, entity.getSkinTextureValue())
            : new Property(TEXTURES_PROPERTY_NAME, entity.getSkinTextureValue(), skinTextureSignature);
        profile.getProperties().put(TEXTURES_PROPERTY_NAME, textures);
        // The client's skin provider turns the profile carrying the textures property into a
        // texture identifier.
        return class_310.method_1551().method_1582().method_44705(profile);
    }

    static int getDeathAnimationDurationTicks(SubaruCorpseEntity entity) {
        return entity.getAnimationDurationTicks();
    }

    /**
     * Poses the shared model at this tick, then reads the head transform from it. The two calls
     * must stay in this order, because createHeadCameraPose reads whatever pose the model
     * currently holds.
     */
    static HeadCameraPose getHeadCameraPose(SubaruCorpseEntity entity, float tickDelta) {
        CAMERA_POSE_MODEL.applyDeathAnimation(entity, entity.getAnimationProgressTicks(tickDelta), new Vector3f());
        return CAMERA_POSE_MODEL.createHeadCameraPose(entity, tickDelta);
    }

    /**
     * Looks up the animation by the entity's animation id; the registry supplies a fallback for
     * ids it does not know.
     */
    private static class_7184 getDeathAnimation(SubaruCorpseEntity entity) {
        return CorpseAnimationClientRegistry.getOrFallback(entity.getAnimationId());
    }

    /**
     * Fields are set once, but rotation stores and returns the same Quaternionf reference, so a
     * caller that mutates rotation() changes this pose.
     */
    @Environment(EnvType.CLIENT)
    static final class HeadCameraPose {
        private final class_243 position;
        private final Quaternionf rotation;
        private final float yaw;
        private final float pitch;

        HeadCameraPose(class_243 position, Quaternionf rotation, float yaw, float pitch) {
            this.position = position;
            this.rotation = rotation;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        class_243 position() {
            return position;
        }

        Quaternionf rotation() {
            return rotation;
        }

        float yaw() {
            return yaw;
        }

        float pitch() {
            return pitch;
        }
    }

    /**
     * Slots are drawn in the order field_6169, field_6174, field_6172, field_6166. Each call
     * repositions the shared armor models before drawing.
     */
    private void renderArmor(SubaruCorpseEntity entity, class_4587 matrices, class_4597 vertexConsumers, int light) {
        renderArmorSlot(entity.getEquippedStack(class_1304.field_6169), class_1304.field_6169, matrices, vertexConsumers, light);
        renderArmorSlot(entity.getEquippedStack(class_1304.field_6174), class_1304.field_6174, matrices, vertexConsumers, light);
        renderArmorSlot(entity.getEquippedStack(class_1304.field_6172), class_1304.field_6172, matrices, vertexConsumers, light);
        renderArmorSlot(entity.getEquippedStack(class_1304.field_6166), class_1304.field_6166, matrices, vertexConsumers, light);
    }

    private void renderArmorSlot(class_1799 stack, class_1304 slot, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Head armor is skipped while the corpse head is hidden, so a helmet never floats where
        // the detached head used to be.
        if (slot == class_1304.field_6169 && !model.isHeadVisible()) {
            return;
        }

        class_1792 item = stack.method_7909();
        if (!(item instanceof class_1738 armorItem)) {
            return;
        }

        // An armor item is drawn only in the slot its method_7685 reports, so a piece stored in
        // the wrong slot is not rendered.
        if (armorItem.method_7685() != slot) {
            return;
        }

        // Slot field_6172 uses the inner model and the layer-2 texture; every other slot uses the
        // outer model and layer 1.
        ArmorCorpseModel armorModel = slot == class_1304.field_6172 ? innerArmorModel : outerArmorModel;
        armorModel.copyTransformsFrom(model);
        armorModel.setVisibleFor(slot);
        boolean secondLayer = slot == class_1304.field_6172;
        // Dyeable armor takes two passes: the base texture tinted with the item's color, then the
        // "_overlay" texture untinted with white.
        if (item instanceof class_1768 dyeableItem) {
            int color = dyeableItem.method_7800(stack);
            renderArmorParts(stack, armorItem, armorModel, secondLayer, null, color, matrices, vertexConsumers, light);
            renderArmorParts(stack, armorItem, armorModel, secondLayer, "overlay", 0xFFFFFF, matrices, vertexConsumers, light);
        } else {
            renderArmorParts(stack, armorItem, armorModel, secondLayer, null, 0xFFFFFF, matrices, vertexConsumers, light);
        }
    }

    private static void renderArmorParts(class_1799 stack, class_1738 armorItem, ArmorCorpseModel armorModel, boolean secondLayer, String overlay, int color, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Splits a packed 0xRRGGBB color into 0–1 channels. For example, 0xA06540 gives red
        // 160/255 ≈ 0.627, green 101/255 ≈ 0.396 and blue 64/255 ≈ 0.251. Alpha is fixed at 1.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        class_1921 renderLayer = class_1921.method_25448(getArmorTexture(armorItem, secondLayer, overlay));
        class_4588 vertices = class_918.method_27952(vertexConsumers, renderLayer, false, stack.method_7958());
        armorModel.method_2828(matrices, vertices, light, class_4608.field_21444, red, green, blue, 1.0F);
    }

    /**
     * Builds the texture path from the material name. Material "diamond" on layer 1 with no
     * overlay gives minecraft:textures/models/armor/diamond_layer_1.png. "mymod:steel" on layer 2
     * with overlay "overlay" gives mymod:textures/models/armor/steel_layer_2_overlay.png.
     */
    private static class_2960 getArmorTexture(class_1738 armorItem, boolean secondLayer, String overlay) {
        String materialName = armorItem.method_7686().method_7694();
        String namespace = "minecraft";
        String textureName = materialName;
        // Only the first colon splits namespace from name; a name without a colon keeps the
        // "minecraft" namespace.
        int separator = materialName.indexOf(':');
        if (separator >= 0) {
            namespace = materialName.substring(0, separator);
            textureName = materialName.substring(separator + 1);
        }

        String suffix = overlay == null ? "" : "_" + overlay;
        return new class_2960(namespace, "textures/models/armor/" + textureName + "_layer_" + (secondLayer ? 2 : 1) + suffix + ".png");
    }

    private void renderHeldItems(SubaruCorpseEntity entity, class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_1799 mainHand = entity.getEquippedStack(class_1304.field_6173);
        class_1799 offHand = entity.getEquippedStack(class_1304.field_6171);
        boolean mainHandRight = entity.isMainHandRight();

        // When isMainHandRight() is true, the main hand goes on model.leftArm() with arm
        // field_6183 and the off hand on rightArm() with field_6182; otherwise both pairs swap.
        // Part and arm constant always change together.
        renderHeldItem(mainHand, mainHandRight ? model.leftArm() : model.rightArm(), mainHandRight ? class_1306.field_6183 : class_1306.field_6182, matrices, vertexConsumers, light, entity);
        renderHeldItem(offHand, mainHandRight ? model.rightArm() : model.leftArm(), mainHandRight ? class_1306.field_6182 : class_1306.field_6183, matrices, vertexConsumers, light, entity);
    }

    private void renderHeldItem(class_1799 stack, class_630 armPart, class_1306 arm, class_4587 matrices, class_4597 vertexConsumers, int light, SubaruCorpseEntity entity) {
        if (stack.method_7960()) {
            return;
        }

        // Applies the root then the arm part transform, so the item follows the animated arm. The
        // two rotations then reorient item space, and the offset moves ±1/16 (±0.0625) sideways by
        // hand, 0.125 along the arm and −0.625 forward.
        boolean leftHand = arm == class_1306.field_6182;
        matrices.method_22903();
        model.rootPart().method_22703(matrices);
        armPart.method_22703(matrices);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f));
        matrices.method_46416((leftHand ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);

        class_1087 bakedModel = itemRenderer.method_4019(stack, entity.method_37908(), null, entity.method_5628());
        // The display context and the left-hand flag both come from leftHand, so a left-hand item
        // is drawn mirrored under the field_4323 context.
        itemRenderer.method_23179(stack, leftHand ? class_811.field_4323 : class_811.field_4320, leftHand, matrices, vertexConsumers, light, class_4608.field_21444, bakedModel);
        matrices.method_22909();
    }

    /**
     * Player-shaped model on a 64×64 texture: each part has a base cube plus a second cube with
     * the same bounds, inflated by 0.25 for clothing or 0.5 for the hat. Every part hangs under a
     * child named "root", which is what the model receives.
     */
    private static CorpseModel createModel() {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();

        class_5610 animationRoot = root.method_32117(
            "root",
            class_5606.method_32108(),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        class_5605 clothing = new class_5605(0.25f);
        class_5605 hat = new class_5605(0.5f);

        animationRoot.method_32117(
            "head",
            class_5606.method_32108()
                .method_32101(0, 0).method_32097(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f)
                .method_32101(32, 0).method_32098(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, hat),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        animationRoot.method_32117(
            "body",
            class_5606.method_32108()
                .method_32101(16, 16).method_32097(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f)
                .method_32101(16, 32).method_32098(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, clothing),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        animationRoot.method_32117(
            "right_arm",
            class_5606.method_32108()
                .method_32101(40, 16).method_32097(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f)
                .method_32101(40, 32).method_32098(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, clothing),
            class_5603.method_32090(5.0f, 2.0f, 0.0f)
        );

        // The left arm and left leg take their own UVs at the bottom half of the texture, (32,48)
        // and (16,48), instead of reusing the right side's.
        animationRoot.method_32117(
            "left_arm",
            class_5606.method_32108()
                .method_32101(32, 48).method_32097(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f)
                .method_32101(48, 48).method_32098(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, clothing),
            class_5603.method_32090(-5.0f, 2.0f, 0.0f)
        );

        animationRoot.method_32117(
            "right_leg",
            class_5606.method_32108()
                .method_32101(0, 16).method_32097(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f)
                .method_32101(0, 32).method_32098(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, clothing),
            class_5603.method_32090(2.0f, 12.0f, 0.0f)
        );

        animationRoot.method_32117(
            "left_leg",
            class_5606.method_32108()
                .method_32101(16, 48).method_32097(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f)
                .method_32101(0, 48).method_32098(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, clothing),
            class_5603.method_32090(-2.0f, 12.0f, 0.0f)
        );

        // The 64×64 passed here must match the UV layout above; the child "root" is returned
        // rather than the unnamed top part.
        return new CorpseModel(class_5607.method_32110(modelData, 64, 64).method_32109().method_32086("root"));
    }

    /**
     * Armor model with one dilated cube per part on a 64×32 texture. Both arms share UV (40,16)
     * and both legs share UV (0,16), with the same pivots as createModel, so part transforms can
     * be copied one-to-one.
     */
    private static ArmorCorpseModel createArmorModel(class_5605 dilation) {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();

        class_5610 animationRoot = root.method_32117(
            "root",
            class_5606.method_32108(),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        animationRoot.method_32117(
            "head",
            class_5606.method_32108()
                .method_32101(0, 0).method_32098(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, dilation),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        animationRoot.method_32117(
            "body",
            class_5606.method_32108()
                .method_32101(16, 16).method_32098(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, dilation),
            class_5603.method_32090(0.0f, 0.0f, 0.0f)
        );

        animationRoot.method_32117(
            "right_arm",
            class_5606.method_32108()
                .method_32101(40, 16).method_32098(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, dilation),
            class_5603.method_32090(5.0f, 2.0f, 0.0f)
        );

        animationRoot.method_32117(
            "left_arm",
            class_5606.method_32108()
                .method_32101(40, 16).method_32098(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, dilation),
            class_5603.method_32090(-5.0f, 2.0f, 0.0f)
        );

        animationRoot.method_32117(
            "right_leg",
            class_5606.method_32108()
                .method_32101(0, 16).method_32098(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, dilation),
            class_5603.method_32090(2.0f, 12.0f, 0.0f)
        );

        animationRoot.method_32117(
            "left_leg",
            class_5606.method_32108()
                .method_32101(0, 16).method_32098(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, dilation),
            class_5603.method_32090(-2.0f, 12.0f, 0.0f)
        );

        return new ArmorCorpseModel(class_5607.method_32110(modelData, 64, 32).method_32109().method_32086("root"));
    }

    /**
     * Part poses come only from applyDeathAnimation, so the standard pose hook method_2819 is left
     * empty.
     */
    @Environment(EnvType.CLIENT)
    private static final class CorpseModel extends class_5597<SubaruCorpseEntity> {
        private final class_630 root;
        private final class_630 head;
        private final class_630 body;
        private final class_630 rightArm;
        private final class_630 leftArm;
        private final class_630 rightLeg;
        private final class_630 leftLeg;

        private CorpseModel(class_630 root) {
            this.root = root;
            this.head = root.method_32086("head");
            this.body = root.method_32086("body");
            this.rightArm = root.method_32086("right_arm");
            this.leftArm = root.method_32086("left_arm");
            this.rightLeg = root.method_32086("right_leg");
            this.leftLeg = root.method_32086("left_leg");
        }

        public class_630 method_32008() {
            return this.root;
        }

        @Override
        public void method_2819(SubaruCorpseEntity entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        }

        /**
         * Calls method_41923 on every part under root and makes the head visible before animating,
         * so no transform or hidden flag from the previous frame carries over.
         */
        private void applyDeathAnimation(SubaruCorpseEntity entity, float progressTicks, Vector3f animationVector) {
            this.root.method_32088().forEach(class_630::method_41923);
            this.head.field_3665 = true;

            class_7184 animation = getDeathAnimation(entity);
            // Converts ticks to seconds at 20 per second and clamps to the animation's comp_597
            // length, so the final pose holds once it ends. For example, 50 ticks gives 2.5 s,
            // which clamps to 2.0 s for a 2 s animation and is then passed as 2000 ms.
            float seconds = Math.min(progressTicks / 20f, animation.comp_597());
            class_7187.method_41827(this, animation, (long) (seconds * 1000.0f), 1.0f, animationVector);
            // Visibility is decided after the animation, so CorpseDetachedHeadPhysics can hide the
            // head partway through, for example once it detaches.
            this.head.field_3665 = !CorpseDetachedHeadPhysics.shouldHideCorpseHead(entity.getAnimationId(), progressTicks);
        }

        /**
         * Repeats the transform chain from method_3936 but starts from the interpolated world
         * position and uses method_5705(tickDelta) for yaw, so the result is in world coordinates.
         * The model must already be posed by applyDeathAnimation.
         */
        private HeadCameraPose createHeadCameraPose(SubaruCorpseEntity entity, float tickDelta) {
            class_4587 matrices = new class_4587();
            class_243 entityPos = entity.method_30950(tickDelta);
            matrices.method_22904(entityPos.field_1352, entityPos.field_1351, entityPos.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - entity.method_5705(tickDelta)));
            matrices.method_22905(-1f, -1f, 1f);
            matrices.method_22904(0.0, -1.501, 0.0);

            this.root.method_22703(matrices);
            this.head.method_22703(matrices);
            matrices.method_46416(0.0F, HEAD_CAMERA_LOCAL_EYE_Y, HEAD_CAMERA_LOCAL_EYE_Z);

            Matrix4f headMatrix = matrices.method_23760().method_23761();
            Vector3f position = headMatrix.getTranslation(new Vector3f());
            // The extra half turn about X is applied before deriving forward, so forward is the
            // rotated +Z axis of the flipped head frame.
            Quaternionf rotation = headMatrix.getNormalizedRotation(new Quaternionf()).rotateX((float) Math.PI).normalize();
            Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
            // Yaw and pitch are read from the forward vector. For example, forward (0,0,1) gives
            // yaw 0 and pitch 0, forward (−1,0,0) gives yaw atan2(1,0) = 90, and forward (0,−1,0)
            // gives pitch asin(1) = 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            float pitch = (float) Math.toDegrees(Math.asin(-forward.y));
            return new HeadCameraPose(new class_243(position.x, position.y, position.z), rotation, yaw, pitch);
        }

        private class_630 rootPart() {
            return this.root;
        }

        private class_630 rightArm() {
            return this.rightArm;
        }

        private class_630 leftArm() {
            return this.leftArm;
        }

        private boolean isHeadVisible() {
            return this.head.field_3665;
        }
    }

    /**
     * Second instance kept per armor layer; it never animates itself but mirrors CorpseModel part
     * by part through copyTransformsFrom.
     */
    @Environment(EnvType.CLIENT)
    private static final class ArmorCorpseModel extends class_5597<SubaruCorpseEntity> {
        private final class_630 root;
        private final class_630 head;
        private final class_630 body;
        private final class_630 rightArm;
        private final class_630 leftArm;
        private final class_630 rightLeg;
        private final class_630 leftLeg;

        private ArmorCorpseModel(class_630 root) {
            this.root = root;
            this.head = root.method_32086("head");
            this.body = root.method_32086("body");
            this.rightArm = root.method_32086("right_arm");
            this.leftArm = root.method_32086("left_arm");
            this.rightLeg = root.method_32086("right_leg");
            this.leftLeg = root.method_32086("left_leg");
        }

        public class_630 method_32008() {
            return this.root;
        }

        @Override
        public void method_2819(SubaruCorpseEntity entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        }

        /**
         * Copies each part's transform from the matching body part, so armor follows the death
         * pose; root is copied as well because the other parts hang under it.
         */
        private void copyTransformsFrom(CorpseModel corpseModel) {
            this.root.method_17138(corpseModel.root);
            this.head.method_17138(corpseModel.head);
            this.body.method_17138(corpseModel.body);
            this.rightArm.method_17138(corpseModel.rightArm);
            this.leftArm.method_17138(corpseModel.leftArm);
            this.rightLeg.method_17138(corpseModel.rightLeg);
            this.leftLeg.method_17138(corpseModel.leftLeg);
        }

        /**
         * Hides every part first, so only the parts for this slot draw. field_6174 shows the body
         * and both arms, field_6172 the body and both legs, field_6166 only the legs, and any
         * other slot shows nothing.
         */
        private void setVisibleFor(class_1304 slot) {
            this.head.field_3665 = false;
            this.body.field_3665 = false;
            this.rightArm.field_3665 = false;
            this.leftArm.field_3665 = false;
            this.rightLeg.field_3665 = false;
            this.leftLeg.field_3665 = false;

            switch (slot) {
                case field_6169 -> this.head.field_3665 = true;
                case field_6174 -> {
                    this.body.field_3665 = true;
                    this.rightArm.field_3665 = true;
                    this.leftArm.field_3665 = true;
                }
                case field_6172 -> {
                    this.body.field_3665 = true;
                    this.rightLeg.field_3665 = true;
                    this.leftLeg.field_3665 = true;
                }
                case field_6166 -> {
                    this.rightLeg.field_3665 = true;
                    this.leftLeg.field_3665 = true;
                }
                default -> {
                }
            }
        }
    }
}
