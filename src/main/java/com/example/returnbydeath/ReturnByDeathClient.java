/*
 * Client-side setup and state for the return-by-death mod. onInitializeClient registers the corpse
 * animations, two corpse renderers, two key bindings, the packet receivers, and the tick and HUD
 * callbacks. Server packets write decoded values into static fields through client.execute.
 * End-of-tick handlers read those fields to freeze movement input, run the hold-to-choose social
 * choice, forward rollback-key presses, report movement input and time out the corpse head camera.
 * Several public render and query methods read the same fields, and resetClientState restores the
 * defaults on disconnect.
 */
package com.example.returnbydeath;

import com.example.returnbydeath.mixin.CameraAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_4050;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_744;
import net.minecraft.class_7833;

import org.joml.Quaternionf;

/**
 * All fields are static, so every callback and public helper shares one copy of the state,
 * whatever instance Fabric creates.
 */
@Environment(EnvType.CLIENT)
public class ReturnByDeathClient implements ClientModInitializer {
	/**
	 * Total flash length: 280,000,000 ns is 280 ms.
	 */
	private static final long FLASH_DURATION_NANOS = 280000000L;
	/**
	 * The first 35% of the flash (98 ms of 280) stays fully opaque, and the rest fades out
	 * linearly.
	 */
	private static final float SOLID_BLACK_PORTION = 0.35F;
	/**
	 * Upper bound for one freeze request; freezeInput clamps larger packet values down to this.
	 */
	private static final int MAX_FREEZE_INPUT_TICKS = 600;
	/**
	 * Bias is the running sum of mouse Y deltas since the choice opened; it must pass ±8 before
	 * the selection switches.
	 */
	private static final double SOCIAL_CHOICE_DEADZONE = 8.0D;
	/**
	 * Clamp on the accumulated bias. The opposite option is therefore never more than 96 + 8 units
	 * of reverse movement away.
	 */
	private static final double SOCIAL_CHOICE_MAX_BIAS = 96.0D;
	private static final int SOCIAL_CHOICE_FILL_COLOR = 0x70FFFFFF;
	private static final int SOCIAL_CHOICE_SELECTED_FILL_COLOR = 0x90FFFFFF;
	private static final int SOCIAL_CHOICE_LINE_COLOR = 0xE6000000;
	private static final int SOCIAL_CHOICE_TEXT_COLOR = 0xF0000000;
	private static final int SOCIAL_CHOICE_SHADOW_COLOR = 0x80FFFFFF;
	/**
	 * The base gauge texture, drawn whole and then drawn again in tinted horizontal slices for the
	 * fill level.
	 */
	private static final class_2960 STRESS_MEN_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_men.png");
	   private static final class_2960 STRESS_RED_LINE_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_red_line.png");
	private static final class_2960 STRESS_YELLOW_ARROW_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/stress_yellow_arrow.png");
	private static final class_2960 SANITY_FULL_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_full.png");
	private static final class_2960 SANITY_HALF_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_half.png");
	private static final class_2960 SANITY_EMPTY_TEXTURE = new class_2960(ReturnByDeathMod.MOD_ID, "textures/gui/sanity_empty.png");
	/**
	 * Sizes in screen pixels; screenPixelsToHudUnits divides them by the scale factor so the gauge
	 * keeps the same on-screen size.
	 */
	private static final int STRESS_HUD_SCREEN_SIZE = 100;
	/**
	 * Source texture dimensions, used as UV region and full texture size so each whole texture
	 * maps onto the target rectangle.
	 */
	private static final int STRESS_MEN_TEXTURE_SIZE = 512;
	private static final int STRESS_RED_LINE_TEXTURE_SIZE = 512;
	private static final int STRESS_YELLOW_ARROW_TEXTURE_SIZE = 100;
	private static final int STRESS_HUD_SCREEN_MARGIN = 8;
	private static final int STRESS_HUD_HOTBAR_LEFT_GAP = 20;
	private static final int STRESS_HUD_BOTTOM_OFFSET = 45;
	private static final int STRESS_GREEN_TINT = 0xFF063A19;
	/**
	 * Rate in the exponential smoothing of the displayed stress; a higher value follows the target
	 * faster.
	 */
	private static final float STRESS_FILL_SMOOTHNESS = 12.0F;
	/**
	 * Pivot and radius of the arrow's arc, as fractions of the gauge size.
	 */
	private static final float STRESS_ARROW_CENTER_X = 0.499F;
	private static final float STRESS_ARROW_CENTER_Y = 0.505F;
	private static final float STRESS_ARROW_RADIUS = 0.448F;
	/**
	 * Ten icons, each worth two half-units, so twenty half-units make a full row.
	 */
	private static final int SANITY_ICONS = 10;
	private static final int SANITY_ICON_SIZE = 9;
	private static final int SANITY_ICON_SPACING = 8;
	private static final int SANITY_ROW_SPACING = 10;
	/**
	 * Heartbeat period: an unchanged movement state is still resent every 5 ticks.
	 */
	private static final int MANUAL_MOVEMENT_INPUT_SYNC_INTERVAL_TICKS = 5;
	/**
	 * Offsets relative to the inventory background; the button sits on its left and the panel
	 * further left.
	 */
	private static final int AL_AREA_INVENTORY_BASE_Y = 63;
	private static final int AL_AREA_INVENTORY_BUTTON_WIDTH = 12;
	private static final int AL_AREA_INVENTORY_BUTTON_HEIGHT = 20;
	private static final int AL_AREA_INVENTORY_PANEL_MIN_WIDTH = 104;
	private static final int AL_AREA_INVENTORY_PANEL_HEIGHT = 32;
	private static final int AL_AREA_INVENTORY_PANEL_PADDING = 5;
	private static final int AL_AREA_INVENTORY_TEXT_LINE_HEIGHT = 10;
	private static final int AL_AREA_INVENTORY_TEXT_COLOR = 0x404040;
	private static final int AL_AREA_INVENTORY_PANEL_FILL = 0xD8C6C6C6;
	private static final int AL_AREA_INVENTORY_PANEL_BORDER = 0xFF555555;
	/**
	 * While the corpse entity is missing, the head camera stays pending for up to this many ticks.
	 */
	private static final int CORPSE_HEAD_CAMERA_MISSING_GRACE_TICKS = 60;
	/**
	 * Extra ticks the camera stays on the head after the death animation ends.
	 */
	private static final int CORPSE_HEAD_CAMERA_RELEASE_DELAY_TICKS = 20;
	/**
	 * Half-extent added around the corpse's box when searching for a detached head.
	 */
	private static final double CORPSE_DETACHED_HEAD_CAMERA_SEARCH_RANGE = 24.0D;
	private static class_304 socialChoiceKey;
	private static class_304 alAreaRollbackKey;
	private static long flashStartedAtNanos;
	private static int frozenInputTicks;
	private static boolean socialChoiceOpen;
	/**
	 * Mouse Y at the last update; each update uses only the difference since then.
	 */
	private static double lastMouseY;
	private static double socialChoiceBias;
	/**
	 * Selection shown while the choice is open; it starts from the last submitted choice.
	 */
	private static SocialChoice selectedSocialChoice = SocialChoice.PRESSURE;
	private static SocialChoice lastSubmittedSocialChoice = SocialChoice.PRESSURE;
	/**
	 * Smoothed gauge level in 0..1 that eases toward the real stress percentage each frame.
	 */
	private static float displayedStressPressure;
	/**
	 * Time of the previous gauge frame; zero means no frame yet, which makes the next frame snap
	 * to the target.
	 */
	private static long lastStressHudNanos;
	/**
	 * Last movement state sent to the server; compared each tick to detect changes.
	 */
	private static boolean lastSentManualMovementInput;
	private static int manualMovementInputSyncTicks;
      private static boolean alAreaActive;
      private static int alAreaUses;
      private static boolean alAreaPermanentUnlocked;
      private static boolean alAreaInventoryPanelOpen;
	private static boolean subaruHardcoreHearts;
	/**
	 * Id of the corpse the camera follows; -1 means the head camera is off.
	 */
	private static int corpseHeadCameraEntityId = -1;
	/**
	 * Countdown of ticks left before giving up on a missing corpse; refilled while the corpse is
	 * present.
	 */
	private static int corpseHeadCameraMissingTicks;

	@Override
	public void onInitializeClient() {
		// Animations are registered before the renderers so corpse animation ids can be resolved
		// once corpses render.
		registerDefaultCorpseAnimations();
		EntityRendererRegistry.register(ReturnByDeathMod.SUBARU_CORPSE_ENTITY_TYPE, SubaruCorpseEntityRenderer::new);
		EntityRendererRegistry.register(ReturnByDeathMod.SUBARU_CORPSE_HEAD_ENTITY_TYPE, SubaruCorpseHeadEntityRenderer::new);
		// Key bindings are assigned only here, which is why the tick handlers null-check them.
		socialChoiceKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.return-by-death.social_choice",
			class_3675.class_307.field_1668,
			341,
			"category.return-by-death"
		));
         alAreaRollbackKey = KeyBindingHelper.registerKeyBinding(new class_304(
                 "key.return-by-death.al_area_rollback",
                 class_3675.class_307.field_1668,
                 90,
                 "category.return-by-death"
         ));

		// Disconnecting wipes all static state so values such as al-area uses or a pending freeze
		// do not leak into the next server.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetClientState());
		// Each receiver decodes its payload before client.execute and captures only the decoded
		// values, so state and world changes happen on the client thread.
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.ROLLBACK_FLASH_PACKET_ID, (client, handler, buf, responseSender) ->
			client.execute(ReturnByDeathClient::triggerFlash)
		);
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.FREEZE_INPUT_PACKET_ID, (client, handler, buf, responseSender) -> {
			int ticks = buf.method_10816();
			client.execute(() -> freezeInput(ticks));
		});
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.DEATH_VISUAL_RESET_PACKET_ID, (client, handler, buf, responseSender) -> {
			int entityId = buf.method_10816();
			client.execute(() -> resetDeathVisual(client, entityId));
		});
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.STRESS_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
			double stress = buf.readDouble();
			client.execute(() -> {
				// Stress can arrive while field_1724 is null; such a value is dropped, not queued.
				if (client.field_1724 != null) {
					((PlayerStressData) client.field_1724).returnByDeath$setStress(stress);
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.SANITY_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
			double sanity = buf.readDouble();
			client.execute(() -> {
				if (client.field_1724 != null) {
					((PlayerStressData) client.field_1724).returnByDeath$setSanity(sanity);
				}
			});
		});
           // All three al-area fields are replaced together in one task, so render code never sees
           // a mix of old and new values.
           ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.AL_AREA_STATUS_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
                   boolean active = buf.readBoolean();
                   int uses = buf.method_10816();
                   boolean permanentUnlocked = buf.readBoolean();
                   client.execute(() -> {
                           alAreaActive = active;
                           alAreaUses = uses;
                           alAreaPermanentUnlocked = permanentUnlocked;
                   });
           });
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID, (client, handler, buf, responseSender) -> {
			boolean hardcoreHearts = buf.readBoolean();
			client.execute(() -> subaruHardcoreHearts = hardcoreHearts);
		});
		ClientPlayNetworking.registerGlobalReceiver(ReturnByDeathMod.CORPSE_HEAD_CAMERA_PACKET_ID, (client, handler, buf, responseSender) -> {
			int corpseEntityId = buf.method_10816();
			client.execute(() -> startCorpseHeadCamera(corpseEntityId));
		});
		// Input is cleared at the start of a frozen tick as well, so the tick runs with zeroed
		// input; only the end handler counts the freeze down.
		ClientTickEvents.START_CLIENT_TICK.register(ReturnByDeathClient::clearFrozenInputAtTickStart);
           // Order matters: tickFrozenInput clears the input fields before
           // tickManualMovementInputSync reads them, so a frozen player reports no movement.
           ClientTickEvents.END_CLIENT_TICK.register(client -> {
			tickFrozenInput(client);
			tickSocialChoice(client);
                  tickAlAreaRollbackKey(client);
			tickManualMovementInputSync(client);
			tickCorpseHeadCamera(client);
		});
		// Only the social choice overlay is drawn through this callback; the other HUD parts are
		// public methods.
		HudRenderCallback.EVENT.register((context, tickDelta) -> renderSocialChoice(context, tickDelta));
	}

	private static void registerDefaultCorpseAnimations() {
		// Each call maps a corpse animation id to its client animation; an id missing here has no
		// entry in CorpseAnimationClientRegistry.
		CorpseAnimationClientRegistry.register(CorpseAnimationDefinitions.COME_DOWN.id(), PlayerBodyModdedEntityAnimation.COME_DOWN);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.TRIDENT_THROWING_BACK.id(),
			PlayerBodyModdedEntityAnimation.TRIDENT_KILLED_THROWING_BACK
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.TRIDENT_THROWING_FRONT.id(),
			PlayerBodyModdedEntityAnimation.TRIDENT_KILLED_THROWING_FRONT
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.AXE_BACK.id(),
			PlayerBodyModdedEntityAnimation.AXE_DEATH_BACK
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.AXE_FRONT.id(),
			PlayerBodyModdedEntityAnimation.AXE_DEATH_FRONTAL
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.SWORD_BACK.id(),
			PlayerBodyModdedEntityAnimation.SWORD_DEATH_BACK
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.SWORD_FRONT.id(),
			PlayerBodyModdedEntityAnimation.SWORD_DEATH_FRONTAL
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.GENERAL_UNARMED_BACK.id(),
			PlayerBodyModdedEntityAnimation.GENERAL_UNARMED_DEAD_BACK
		);
		CorpseAnimationClientRegistry.register(
			CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT.id(),
			PlayerBodyModdedEntityAnimation.GENERAL_UNARMED_DEATH_FRONTAL
		);
	}

	private static void triggerFlash() {
		// Storing the start time is enough; renderFlash derives the current opacity from the
		// elapsed time on every frame.
		flashStartedAtNanos = System.nanoTime();
	}

	private static void freezeInput(int ticks) {
		// Freezes never shorten a running one: with 100 ticks left, a packet of 1000 gives
		// max(100, 600) = 600, and a packet of 50 leaves 100.
		frozenInputTicks = Math.max(frozenInputTicks, Math.min(ticks, MAX_FREEZE_INPUT_TICKS));
		// Input is also cleared at once, not just from the next tick.
		clearMovementInput(class_310.method_1551());
	}

	private static void resetDeathVisual(class_310 client, int entityId) {
		if (client.field_1687 == null) {
			return;
		}
		// Ids that resolve to nothing or to an entity that is not a class_1309 are ignored.
		class_1297 entity = client.field_1687.method_8469(entityId);
		if (!(entity instanceof class_1309 livingEntity)) {
			return;
		}

		livingEntity.field_6213 = 0;
		livingEntity.field_6235 = 0;
		livingEntity.method_18380(class_4050.field_18076);
		// Only the local field_1724 gets method_6033(1.0F), and only when method_6032() is at or
		// below zero.
		if (livingEntity == client.field_1724 && livingEntity.method_6032() <= 0.0F) {
			livingEntity.method_6033(1.0F);
		}
	}

	private static void startCorpseHeadCamera(int corpseEntityId) {
		corpseHeadCameraEntityId = corpseEntityId;
		// Starts with a full grace period because the corpse entity may not have reached the
		// client yet.
		corpseHeadCameraMissingTicks = CORPSE_HEAD_CAMERA_MISSING_GRACE_TICKS;
	}

	private static void clearCorpseHeadCamera() {
		corpseHeadCameraEntityId = -1;
		corpseHeadCameraMissingTicks = 0;
	}

	private static void resetClientState() {
		flashStartedAtNanos = 0L;
		frozenInputTicks = 0;
		closeSocialChoice(true);
		lastSubmittedSocialChoice = SocialChoice.PRESSURE;
		displayedStressPressure = 0.0F;
		lastStressHudNanos = 0L;
		lastSentManualMovementInput = false;
		manualMovementInputSyncTicks = 0;
                alAreaActive = false;
                alAreaUses = 0;
                alAreaPermanentUnlocked = false;
                alAreaInventoryPanelOpen = false;
		subaruHardcoreHearts = false;
		clearCorpseHeadCamera();
	}

	private static void tickCorpseHeadCamera(class_310 client) {
		// -1 means no head camera is active, so there is nothing to tick.
		if (corpseHeadCameraEntityId < 0) {
			return;
		}
		if (client.field_1687 == null || client.field_1724 == null) {
			clearCorpseHeadCamera();
			return;
		}

		class_1297 entity = client.field_1687.method_8469(corpseHeadCameraEntityId);
		if (entity instanceof SubaruCorpseEntity corpse) {
			// The corpse is present, so the missing-entity countdown refills.
			corpseHeadCameraMissingTicks = CORPSE_HEAD_CAMERA_MISSING_GRACE_TICKS;
			// Release point is the animation's duration plus 20 ticks. For a 40-tick animation,
			// the camera clears once getAnimationTicks() passes 60.
			int releaseAfterTicks = SubaruCorpseEntityRenderer.getDeathAnimationDurationTicks(corpse) + CORPSE_HEAD_CAMERA_RELEASE_DELAY_TICKS;
			if (corpse.getAnimationTicks() > releaseAfterTicks) {
				clearCorpseHeadCamera();
			}
			return;
		}

		// With the corpse absent, the camera is kept for up to 60 ticks, then dropped.
		corpseHeadCameraMissingTicks--;
		if (corpseHeadCameraMissingTicks <= 0) {
			clearCorpseHeadCamera();
		}
	}

	/**
	 * Overwrites the given camera's position and orientation with a head pose each time it is
	 * called while the camera is active. It returns without changes when the corpse is not loaded,
	 * leaving the grace countdown to tickCorpseHeadCamera.
	 */
	public static void applyCorpseHeadCamera(class_4184 camera, float tickDelta) {
		class_310 client = class_310.method_1551();
		if (corpseHeadCameraEntityId < 0 || client.field_1687 == null) {
			return;
		}

		class_1297 entity = client.field_1687.method_8469(corpseHeadCameraEntityId);
		if (!(entity instanceof SubaruCorpseEntity corpse)) {
			return;
		}

		// Adds the partial tick so the release check matches the rendered frame rather than only
		// whole ticks.
		float ageTicks = corpse.getAnimationTicks() + tickDelta;
		int releaseAfterTicks = SubaruCorpseEntityRenderer.getDeathAnimationDurationTicks(corpse) + CORPSE_HEAD_CAMERA_RELEASE_DELAY_TICKS;
		if (ageTicks > releaseAfterTicks) {
			clearCorpseHeadCamera();
			return;
		}

		SubaruCorpseHeadEntity detachedHead = findDetachedCorpseHead(corpse);
		// Follows the detached head entity when one was found, otherwise the head position
		// computed from the corpse.
		SubaruCorpseEntityRenderer.HeadCameraPose pose = detachedHead == null
			? SubaruCorpseEntityRenderer.getHeadCameraPose(corpse, tickDelta)
			: SubaruCorpseHeadEntityRenderer.getHeadCameraPose(detachedHead, tickDelta);
		CameraAccessor accessor = (CameraAccessor) camera;
		accessor.returnByDeath$setPos(pose.position());
		accessor.returnByDeath$setYaw(pose.yaw());
		accessor.returnByDeath$setPitch(pose.pitch());

		Quaternionf cameraRotation = accessor.returnByDeath$getRotation();
		// The rotation is set first because the three vectors below are derived from it.
		cameraRotation.set(pose.rotation());
		// Rebuilds the accessor's three vectors by rotating the unit axes by the new rotation, so
		// they agree with it instead of the orientation computed before.
		accessor.returnByDeath$getHorizontalPlane().set(0.0F, 0.0F, 1.0F).rotate(cameraRotation);
		accessor.returnByDeath$getVerticalPlane().set(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
		accessor.returnByDeath$getDiagonalPlane().set(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
	}

	private static SubaruCorpseHeadEntity findDetachedCorpseHead(SubaruCorpseEntity corpse) {
		// A head entity is only looked for while shouldHideCorpseHead says the corpse's own head
		// is hidden for this animation and tick.
		if (!CorpseDetachedHeadPhysics.shouldHideCorpseHead(corpse.getAnimationId(), corpse.getAnimationTicks())) {
			return null;
		}

		SubaruCorpseHeadEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		// Candidates are entities of type SubaruCorpseHeadEntity in the corpse's box grown by 24;
		// the corpse itself is excluded.
		for (class_1297 candidate : corpse.method_37908().method_8333(
			corpse,
			corpse.method_5829().method_1014(CORPSE_DETACHED_HEAD_CAMERA_SEARCH_RANGE),
			entity -> entity instanceof SubaruCorpseHeadEntity
		)) {
			SubaruCorpseHeadEntity head = (SubaruCorpseHeadEntity) candidate;
			// Only heads with the same owner UUID as this corpse qualify, so other players' heads
			// are skipped.
			if (!head.getOwnerUuid().equals(corpse.getOwnerUuid())) {
				continue;
			}

			double distance = head.method_5858(corpse);
			// Strict less-than keeps the first candidate on equal method_5858 values; an empty
			// search returns null.
			if (distance < closestDistance) {
				closest = head;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static void clearFrozenInputAtTickStart(class_310 client) {
		// Zero or negative means no freeze is active.
		if (frozenInputTicks <= 0) {
			return;
		}
		clearMovementInput(client);
	}

	private static void tickFrozenInput(class_310 client) {
		if (frozenInputTicks <= 0) {
			return;
		}
		clearMovementInput(client);
		// Only the end-of-tick handler counts down, so each frozen tick costs one unit.
		frozenInputTicks--;
	}

	public static boolean isInputFrozen() {
		return frozenInputTicks > 0;
	}

	/**
	 * Hardcore hearts are shown only when the server enabled them and neither method_7337() nor
	 * method_7325() is true for field_1724.
	 */
	public static boolean shouldRenderSubaruHardcoreHearts() {
		class_310 client = class_310.method_1551();
		return subaruHardcoreHearts
			&& client.field_1724 != null
			&& !client.field_1724.method_7337()
			&& !client.field_1724.method_7325();
	}

	private static void clearMovementInput(class_310 client) {
		if (client.field_1724 != null) {
			clearMovementInput(client.field_1724.field_3913);
			// Besides zeroing the input fields, method_18800 is passed zeros on field_1724 as
			// well.
			client.field_1724.method_18800(0.0D, 0.0D, 0.0D);
		}
	}

	/**
	 * Public so code elsewhere can zero an input object directly; it sets the two float fields to
	 * 0 and the two flags to false.
	 */
	public static void clearMovementInput(class_744 input) {
		input.field_3905 = 0.0F;
		input.field_3907 = 0.0F;
		input.field_3904 = false;
		input.field_3903 = false;
	}

	private static void tickManualMovementInputSync(class_310 client) {
		// While sending is not possible, the state resets to false and 0. On re-entry an idle
		// player then sends nothing until the 5-tick heartbeat, while an active one sends at once.
		if (client.field_1724 == null || client.field_1687 == null || !isStressSystemEnabled(client) || !ClientPlayNetworking.canSend(ReturnByDeathMod.MANUAL_MOVEMENT_INPUT_PACKET_ID)) {
			lastSentManualMovementInput = false;
			manualMovementInputSyncTicks = 0;
			return;
		}

		boolean active = isManualMovementInputActive(client.field_1724.field_3913);
		// The counter rises before the check, so an unchanged state is resent on every 5th tick:
		// sent at counter 0, skipped at 1 to 4, sent at 5.
		manualMovementInputSyncTicks++;
		if (active == lastSentManualMovementInput && manualMovementInputSyncTicks < MANUAL_MOVEMENT_INPUT_SYNC_INTERVAL_TICKS) {
			return;
		}

		class_2540 buffer = PacketByteBufs.create();
		buffer.writeBoolean(active);
		ClientPlayNetworking.send(ReturnByDeathMod.MANUAL_MOVEMENT_INPUT_PACKET_ID, buffer);
		// After any send, the counter restarts and the sent value becomes the new baseline for
		// change detection.
		lastSentManualMovementInput = active;
		manualMovementInputSyncTicks = 0;
	}

       private static void tickAlAreaRollbackKey(class_310 client) {
               if (alAreaRollbackKey == null) {
                       return;
               }
               // The loop drains every queued press. Presses made while the conditions fail are
               // consumed by continue and not kept for later, and each accepted press sends one
               // empty packet.
               while (alAreaRollbackKey.method_1436()) {
                       if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null || !ClientPlayNetworking.canSend(ReturnByDeathMod.AL_AREA_TOGGLE_PACKET_ID)) {
                               continue;
                       }
                       ClientPlayNetworking.send(ReturnByDeathMod.AL_AREA_TOGGLE_PACKET_ID, PacketByteBufs.empty());
               }
       }

	private static boolean isManualMovementInputActive(class_744 input) {
		// The four flags, the two flags cleared by clearMovementInput, or either float axis above
		// 0.001 in magnitude count as active input.
		return input.field_3910
			|| input.field_3909
			|| input.field_3908
			|| input.field_3906
			|| input.field_3904
			|| input.field_3903
			|| Math.abs(input.field_3905) > 0.001F
			|| Math.abs(input.field_3907) > 0.001F;
	}

	private static boolean isStressSystemEnabled(class_310 client) {
		// The server must accept the social choice channel; otherwise the feature counts as off.
		if (client.field_1724 == null || client.field_1687 == null || !ClientPlayNetworking.canSend(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID)) {
			return false;
		}

		// When method_1542() is false, any server that passed the channel check counts as enabled.
		// Otherwise ReturnByDeathMod is asked directly with method_1576().
		if (!client.method_1542()) {
			return true;
		}

		return ReturnByDeathMod.isStressSystemEnabled(client.method_1576());
	}

	private static void tickSocialChoice(class_310 client) {
		// Opening a screen, losing the world or the feature closes the choice without submitting
		// it and keeps the current selection.
		if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null || !isStressSystemEnabled(client)) {
			closeSocialChoice(false);
			return;
		}

		// While the key is held, the first tick opens the choice and later ticks track the mouse.
		// Releasing the key submits it.
		boolean pressed = socialChoiceKey != null && socialChoiceKey.method_1434();
		if (pressed) {
			if (!socialChoiceOpen) {
				openSocialChoice(client);
			} else {
				updateSocialChoice(client);
			}
			return;
		}

		if (socialChoiceOpen) {
			submitSocialChoice();
			closeSocialChoice(false);
		}
	}

	private static void openSocialChoice(class_310 client) {
		socialChoiceOpen = true;
		socialChoiceBias = 0.0D;
		// Starting from the last submitted choice means a quick press and release resubmits the
		// same option.
		selectedSocialChoice = lastSubmittedSocialChoice;
		lastMouseY = client.field_1729.method_1604();
	}

	private static void updateSocialChoice(class_310 client) {
		double mouseY = client.field_1729.method_1604();
		double deltaY = mouseY - lastMouseY;
		// Only this tick's movement is added, so the bias reflects total movement since opening.
		lastMouseY = mouseY;
		// Example: deltas +5 then +6 give a bias of 11, which is above 8, so ENCOURAGE is
		// selected. Going back to PRESSURE then needs the bias below -8, at least 19 more units of
		// movement the other way.
		socialChoiceBias = class_3532.method_15350(socialChoiceBias + deltaY, -SOCIAL_CHOICE_MAX_BIAS, SOCIAL_CHOICE_MAX_BIAS);
		// Inside the ±8 deadzone the previous selection is kept.
		if (socialChoiceBias < -SOCIAL_CHOICE_DEADZONE) {
			selectedSocialChoice = SocialChoice.PRESSURE;
		} else if (socialChoiceBias > SOCIAL_CHOICE_DEADZONE) {
			selectedSocialChoice = SocialChoice.ENCOURAGE;
		}
	}

	private static void closeSocialChoice(boolean resetSelection) {
		socialChoiceOpen = false;
		socialChoiceBias = 0.0D;
		if (resetSelection) {
			// Only resetClientState passes true; ordinary closes keep the selection.
			selectedSocialChoice = SocialChoice.PRESSURE;
		}
	}

	private static void submitSocialChoice() {
		// The choice is remembered even when it cannot be sent, so the next opening starts from
		// it.
		lastSubmittedSocialChoice = selectedSocialChoice;
		class_310 client = class_310.method_1551();
		if (!isStressSystemEnabled(client) || !ClientPlayNetworking.canSend(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID)) {
			return;
		}

		class_2540 buffer = PacketByteBufs.create();
		// The enum ordinal goes on the wire (PRESSURE 0, ENCOURAGE 1), so reordering SocialChoice
		// changes what the server receives.
		buffer.method_10804(selectedSocialChoice.ordinal());
		ClientPlayNetworking.send(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID, buffer);
	}

	private static void renderSocialChoice(class_332 context, float tickDelta) {
		if (!socialChoiceOpen) {
			return;
		}

		class_310 client = class_310.method_1551();
		// The feature can turn off between ticks; the overlay then closes here so nothing is
		// drawn.
		if (!isStressSystemEnabled(client)) {
			closeSocialChoice(false);
			return;
		}

		int width = client.method_22683().method_4486();
		int height = client.method_22683().method_4502();
		// Base size is 22% of the smaller screen side, clamped to 82..156. For 480×270 it is 59.4,
		// which is clamped to 82, so the selected option is about 96.8 and the other about 47.6.
		float base = class_3532.method_15363(Math.min(width, height) * 0.22F, 82.0F, 156.0F);
		RenderSystem.enableBlend();

		// PRESSURE is always the upper, inverted shape and ENCOURAGE the lower one. The selected
		// one is drawn at 1.18× base and the other at 0.58×, with slightly shifted centers.
		if (selectedSocialChoice == SocialChoice.PRESSURE) {
			drawSocialChoiceOption(context, width / 2.0F, height * 0.32F, base * 1.18F, true, class_2561.method_43471("ui.return-by-death.pressure"), true);
			drawSocialChoiceOption(context, width / 2.0F, height * 0.73F, base * 0.58F, false, class_2561.method_43471("ui.return-by-death.encourage"), false);
		} else {
			drawSocialChoiceOption(context, width / 2.0F, height * 0.27F, base * 0.58F, true, class_2561.method_43471("ui.return-by-death.pressure"), false);
			drawSocialChoiceOption(context, width / 2.0F, height * 0.70F, base * 1.18F, false, class_2561.method_43471("ui.return-by-death.encourage"), true);
		}

		RenderSystem.disableBlend();
	}

	private static void drawSocialChoiceOption(class_332 context, float centerX, float centerY, float size, boolean inverted, class_2561 label, boolean selected) {
		// The shape is 0.70×size tall, with edges of 1.30× and 0.48× size; inverted puts the wide
		// edge on top.
		float height = size * 0.70F;
		float topWidth = inverted ? size * 1.30F : size * 0.48F;
		float bottomWidth = inverted ? size * 0.48F : size * 1.30F;
		float topY = centerY - height * 0.5F;
		float bottomY = centerY + height * 0.5F;
		float topLeftX = centerX - topWidth * 0.5F;
		float topRightX = centerX + topWidth * 0.5F;
		float bottomLeftX = centerX - bottomWidth * 0.5F;
		float bottomRightX = centerX + bottomWidth * 0.5F;

		// Fill first, then the four outline edges over it, then the label on top.
		fillTrapezoid(
			context,
			topLeftX,
			topRightX,
			topY,
			bottomLeftX,
			bottomRightX,
			bottomY,
			selected ? SOCIAL_CHOICE_SELECTED_FILL_COLOR : SOCIAL_CHOICE_FILL_COLOR
		);
		drawLine(context, topLeftX, topY, topRightX, topY, SOCIAL_CHOICE_LINE_COLOR);
		drawLine(context, topRightX, topY, bottomRightX, bottomY, SOCIAL_CHOICE_LINE_COLOR);
		drawLine(context, bottomRightX, bottomY, bottomLeftX, bottomY, SOCIAL_CHOICE_LINE_COLOR);
		drawLine(context, bottomLeftX, bottomY, topLeftX, topY, SOCIAL_CHOICE_LINE_COLOR);

		// The selected label scales by size/92 and the other by size/112. At size 96.8 that is
		// about 1.05.
		float textScale = selected ? size / 92.0F : size / 112.0F;
		drawCenteredScaledText(context, label, centerX, centerY - size * 0.02F, textScale);
	}

	private static void fillTrapezoid(class_332 context, float topLeftX, float topRightX, float topY, float bottomLeftX, float bottomRightX, float bottomY, int color) {
		int startY = Math.round(topY);
		int endY = Math.round(bottomY);
		// Height is at least 1, so a flat shape does not divide by zero in the progress
		// calculation.
		int height = Math.max(1, endY - startY);

		// One 1-pixel row per y, inclusive of endY. Left and right edges move from the top x
		// values to the bottom x values as progress goes from 0 to 1.
		for (int y = startY; y <= endY; y++) {
			float progress = (float) (y - startY) / height;
			int left = Math.round(class_3532.method_16439(progress, topLeftX, bottomLeftX));
			int right = Math.round(class_3532.method_16439(progress, topRightX, bottomRightX));
			context.method_25294(left, y, right, y + 1, color);
		}
	}

	private static void drawLine(class_332 context, float startX, float startY, float endX, float endY, int color) {
		// Steps equal the longer axis span, so a 40-pixel line stamps 41 points and leaves no
		// gaps.
		int steps = Math.max(1, Math.round(Math.max(Math.abs(endX - startX), Math.abs(endY - startY))));
		for (int i = 0; i <= steps; i++) {
			float progress = (float) i / steps;
			int x = Math.round(class_3532.method_16439(progress, startX, endX));
			int y = Math.round(class_3532.method_16439(progress, startY, endY));
			// Each point is a 3×3 square (x-1 to x+2), which gives the outline a thickness of 3
			// pixels.
			context.method_25294(x - 1, y - 1, x + 2, y + 2, color);
		}
	}

	private static void drawCenteredScaledText(class_332 context, class_2561 text, float centerX, float centerY, float scale) {
		class_310 client = class_310.method_1551();
		class_327 textRenderer = client.field_1772;
		class_4587 matrices = context.method_51448();
		// Push, translate, scale and pop keep the transform local to this label. Offsets are
		// computed in unscaled text units because the scale is already applied.
		matrices.method_22903();
		matrices.method_46416(centerX, centerY, 0.0F);
		matrices.method_22905(scale, scale, 1.0F);
		int textWidth = textRenderer.method_27525(text);
		int textX = -textWidth / 2;
		int textY = -textRenderer.field_2000 / 2;
		// The shadow is drawn first, one unit down-right, so the main text covers it.
		context.method_51439(textRenderer, text, textX + 1, textY + 1, SOCIAL_CHOICE_SHADOW_COLOR, false);
		context.method_51439(textRenderer, text, textX, textY, SOCIAL_CHOICE_TEXT_COLOR, false);
		matrices.method_22909();
	}

               /**
                * Draws the toggle button and, when open, a panel with the status and use count. It
                * shows nothing unless the server accepts the al-area toggle channel.
                */
               public static void renderAlAreaInventoryStatus(class_332 context, int backgroundX, int backgroundY) {
                       class_310 client = class_310.method_1551();
                       if (client.field_1724 == null || client.field_1687 == null || !ClientPlayNetworking.canSend(ReturnByDeathMod.AL_AREA_TOGGLE_PACKET_ID)) {
                               return;
                       }

			class_2561 statusText = class_2561.method_43471(alAreaActive ? "ui.return-by-death.al_area.status.enabled" : "ui.return-by-death.al_area.status.disabled");
			// With the permanent unlock, a translated word replaces the numeric count.
			class_2561 usesValue = alAreaPermanentUnlocked
				? class_2561.method_43471("ui.return-by-death.al_area.uses.permanent")
				: class_2561.method_43470(Integer.toString(alAreaUses));
			class_2561 usesText = class_2561.method_43469("ui.return-by-death.al_area.uses", usesValue);
			// The layout depends on the text widths, so the texts are built before the positions
			// are computed.
			AlAreaInventoryLayout layout = getAlAreaInventoryLayout(client, backgroundX, backgroundY, statusText, usesText);

			drawAlAreaArrowButton(context, layout.buttonX(), layout.buttonY());
			if (!alAreaInventoryPanelOpen) {
				return;
			}

			drawPanel(context, layout.panelX(), layout.panelY(), layout.panelWidth(), AL_AREA_INVENTORY_PANEL_HEIGHT);
			int textX = layout.panelX() + AL_AREA_INVENTORY_PANEL_PADDING;
			int textY = layout.panelY() + AL_AREA_INVENTORY_PANEL_PADDING;
			drawInventoryText(context, statusText, textX, textY);
			drawInventoryText(context, usesText, textX, textY + AL_AREA_INVENTORY_TEXT_LINE_HEIGHT);
		}

       public static boolean handleAlAreaInventoryStatusClick(int backgroundX, int backgroundY, double mouseX, double mouseY) {
               class_310 client = class_310.method_1551();
               if (client.field_1724 == null || client.field_1687 == null || !ClientPlayNetworking.canSend(ReturnByDeathMod.AL_AREA_TOGGLE_PACKET_ID)) {
                       return false;
               }

		// Builds the same texts and layout as renderAlAreaInventoryStatus so the clickable area
		// matches the drawn button; both must change together.
		class_2561 statusText = class_2561.method_43471(alAreaActive ? "ui.return-by-death.al_area.status.enabled" : "ui.return-by-death.al_area.status.disabled");
		class_2561 usesValue = alAreaPermanentUnlocked
			? class_2561.method_43471("ui.return-by-death.al_area.uses.permanent")
			: class_2561.method_43470(Integer.toString(alAreaUses));
		class_2561 usesText = class_2561.method_43469("ui.return-by-death.al_area.uses", usesValue);
		AlAreaInventoryLayout layout = getAlAreaInventoryLayout(client, backgroundX, backgroundY, statusText, usesText);
		// The hit test is half-open: the left and top edges count, and x = buttonX + 12 does not.
		if (mouseX < layout.buttonX()
			|| mouseX >= layout.buttonX() + AL_AREA_INVENTORY_BUTTON_WIDTH
			|| mouseY < layout.buttonY()
			|| mouseY >= layout.buttonY() + AL_AREA_INVENTORY_BUTTON_HEIGHT) {
			return false;
		}

		// A click on the button toggles the panel and returns true; any other click returns false
		// and is left to the caller.
		alAreaInventoryPanelOpen = !alAreaInventoryPanelOpen;
		return true;
	       }

	private static AlAreaInventoryLayout getAlAreaInventoryLayout(class_310 client, int backgroundX, int backgroundY, class_2561 statusText, class_2561 usesText) {
		class_327 textRenderer = client.field_1772;
		int textWidth = Math.max(textRenderer.method_27525(statusText), textRenderer.method_27525(usesText));
		// Panel width grows to fit the wider text plus 5 padding on each side, but never below
		// 104.
		int panelWidth = Math.max(AL_AREA_INVENTORY_PANEL_MIN_WIDTH, textWidth + AL_AREA_INVENTORY_PANEL_PADDING * 2);
		int panelY = backgroundY + AL_AREA_INVENTORY_BASE_Y;
		// The button sits just left of the background but not past x 0, and the panel sits left of
		// the button.
		int buttonX = Math.max(0, backgroundX - AL_AREA_INVENTORY_BUTTON_WIDTH);
		int panelX = buttonX - panelWidth;
		// Only when the panel is open and would go off screen is it pinned at 0 with the button
		// moved to its right. Example: backgroundX 60 and width 104 give buttonX 48 and panelX
		// -56, so panelX becomes 0 and buttonX 104.
		if (alAreaInventoryPanelOpen && panelX < 0) {
			panelX = 0;
			buttonX = panelX + panelWidth;
		}

		return new AlAreaInventoryLayout(buttonX, panelY, panelX, panelY, panelWidth);
	}

	private static void drawAlAreaArrowButton(class_332 context, int x, int y) {
		drawPanel(context, x, y, AL_AREA_INVENTORY_BUTTON_WIDTH, AL_AREA_INVENTORY_BUTTON_HEIGHT);
		// The arrow shows "<" while the panel is open and ">" while it is closed.
		class_2561 arrow = class_2561.method_43470(alAreaInventoryPanelOpen ? "<" : ">");
		class_310 client = class_310.method_1551();
		int textX = x + (AL_AREA_INVENTORY_BUTTON_WIDTH - client.field_1772.method_27525(arrow)) / 2;
		int textY = y + (AL_AREA_INVENTORY_BUTTON_HEIGHT - client.field_1772.field_2000) / 2;
		context.method_51439(client.field_1772, arrow, textX, textY, AL_AREA_INVENTORY_TEXT_COLOR, false);
	}

	private static void drawPanel(class_332 context, int x, int y, int width, int height) {
		// Filled background first, then four 1-pixel border strips drawn over its edges.
		context.method_25294(x, y, x + width, y + height, AL_AREA_INVENTORY_PANEL_FILL);
		context.method_25294(x, y, x + width, y + 1, AL_AREA_INVENTORY_PANEL_BORDER);
		context.method_25294(x, y + height - 1, x + width, y + height, AL_AREA_INVENTORY_PANEL_BORDER);
		context.method_25294(x, y, x + 1, y + height, AL_AREA_INVENTORY_PANEL_BORDER);
		context.method_25294(x + width - 1, y, x + width, y + height, AL_AREA_INVENTORY_PANEL_BORDER);
	}

	private static void drawInventoryText(class_332 context, class_2561 text, int x, int y) {
		class_310 client = class_310.method_1551();
		context.method_51439(client.field_1772, text, x, y, AL_AREA_INVENTORY_TEXT_COLOR, false);
	}

	public static void renderStressHud(class_332 context, float tickDelta) {
		class_310 client = class_310.method_1551();
		// Skipped when field_1690.field_1842 is set or the stress feature is off for this
		// connection.
		if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842 || !isStressSystemEnabled(client)) {
			return;
		}

		// Smoothing runs only while the gauge is drawn, so lastStressHudNanos advances only on
		// rendered frames.
		float pressure = updateDisplayedStressPressure(getPlayerStressPercent(client));
		int size = screenPixelsToHudUnits(client, STRESS_HUD_SCREEN_SIZE);
		int margin = screenPixelsToHudUnits(client, STRESS_HUD_SCREEN_MARGIN);
		// hotbarLeft is half the scaled width minus 91. The gauge is placed left of it by its size
		// plus a gap, but never closer than margin to the screen edge.
		int hotbarLeft = client.method_22683().method_4486() / 2 - 91;
		int x = Math.max(margin, hotbarLeft - size - screenPixelsToHudUnits(client, STRESS_HUD_HOTBAR_LEFT_GAP));
		int y = Math.max(margin, client.method_22683().method_4502() - size - screenPixelsToHudUnits(client, STRESS_HUD_BOTTOM_OFFSET));

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Draw order is base texture, tinted fill, red line, then arrow, so the line and arrow
		// stay above the fill.
		drawScaledStressTexture(context, STRESS_MEN_TEXTURE, x, y, size, size, STRESS_MEN_TEXTURE_SIZE);
		drawStressFill(context, x, y, size, pressure);
		drawScaledStressTexture(context, STRESS_RED_LINE_TEXTURE, x, y, size, size, STRESS_RED_LINE_TEXTURE_SIZE);
		drawStressArrow(context, x, y, size, pressure);
		RenderSystem.disableBlend();
	}

	private static int screenPixelsToHudUnits(class_310 client, int screenPixels) {
		// The divisor is at least 1. Example: 100 screen pixels at scale 3 become round(33.3) =
		// 33, and the result is never below 1.
		double scaleFactor = Math.max(1.0D, client.method_22683().method_4495());
		return Math.max(1, (int) Math.round(screenPixels / scaleFactor));
	}

	private static void drawScaledStressTexture(class_332 context, class_2960 texture, int x, int y, int width, int height, int sourceSize) {
		context.method_25293(texture, x, y, width, height, 0.0F, 0.0F, sourceSize, sourceSize, sourceSize, sourceSize);
	}

	private static float getPlayerStressPercent(class_310 client) {
		// Stress is treated as a 0..100 scale and clamped, so 150 shows as a full gauge and
		// negative values as empty.
		return class_3532.method_15363((float) (((PlayerStressData) client.field_1724).returnByDeath$getStress() / 100.0D), 0.0F, 1.0F);
	}

	public static void renderSanityHud(class_332 context) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842 || !isStressSystemEnabled(client)) {
			return;
		}

		if (client.field_1724.method_7337() || client.field_1724.method_7325()) {
			return;
		}

		int x = Math.max(0, client.method_22683().method_4486() / 2 - 91);
		int y = calculateSanityHudY(client);
		// Each half-icon is 5 sanity, rounded up and clamped to 0..20. Sanity 37 gives ceil(7.4) =
		// 8, which is four full icons; 42 gives 9, which is four full icons and one half.
		int halfUnits = class_3532.method_15340((int) Math.ceil(((PlayerStressData) client.field_1724).returnByDeath$getSanity() / 5.0D), 0, SANITY_ICONS * 2);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		for (int index = 0; index < SANITY_ICONS; index++) {
			int iconX = x + index * SANITY_ICON_SPACING;
			// The empty icon is always drawn first, and a full or half icon is drawn over it when
			// the value reaches that slot.
			drawSanityIcon(context, SANITY_EMPTY_TEXTURE, iconX, y);
			int requiredFullUnits = index * 2 + 2;
			int requiredHalfUnits = index * 2 + 1;
			if (halfUnits >= requiredFullUnits) {
				drawSanityIcon(context, SANITY_FULL_TEXTURE, iconX, y);
			} else if (halfUnits == requiredHalfUnits) {
				drawSanityIcon(context, SANITY_HALF_TEXTURE, iconX, y);
			}
		}
		RenderSystem.disableBlend();
	}

	private static int calculateSanityHudY(class_310 client) {
		// The row is moved up from 39 above the scaled bottom by one 10-unit row per occupied row.
		int healthBaseY = client.method_22683().method_4502() - 39;
		int occupiedRows = calculateVanillaHealthRows(client);
		// A positive method_6096() takes one more row above the hearts.
		if (client.field_1724.method_6096() > 0) {
			occupiedRows++;
		}
		return Math.max(0, healthBaseY - occupiedRows * SANITY_ROW_SPACING);
	}

	private static int calculateVanillaHealthRows(class_310 client) {
		// Uses the larger of method_6032() and method_6063(), plus method_6067(), in half-hearts.
		// Example: 20 + 0 gives 10 hearts and one row; 40 + 8 gives 24 hearts and three rows.
		float trackedHealth = Math.max(client.field_1724.method_6032(), client.field_1724.method_6063());
		int heartCount = class_3532.method_15386((trackedHealth + client.field_1724.method_6067()) / 2.0F);
		return Math.max(1, class_3532.method_15386(heartCount / 10.0F));
	}

	private static void drawSanityIcon(class_332 context, class_2960 texture, int x, int y) {
		context.method_25293(texture, x, y, SANITY_ICON_SIZE, SANITY_ICON_SIZE, 0.0F, 0.0F, SANITY_ICON_SIZE, SANITY_ICON_SIZE, SANITY_ICON_SIZE, SANITY_ICON_SIZE);
	}

	private static float updateDisplayedStressPressure(float targetPressure) {
		long now = System.nanoTime();
		// Snaps on the first frame (no previous time) and on jumps larger than 0.85, so a full
		// reset does not crawl.
		if (lastStressHudNanos == 0L || Math.abs(targetPressure - displayedStressPressure) > 0.85F) {
			displayedStressPressure = targetPressure;
			lastStressHudNanos = now;
			return displayedStressPressure;
		}

		// Frame time is clamped to 0.1 s, so a long pause does not jump past the target.
		float deltaSeconds = class_3532.method_15363((now - lastStressHudNanos) / 1_000_000_000.0F, 0.0F, 0.1F);
		lastStressHudNanos = now;
		// Frame-rate independent easing: at 60 fps, dt ≈ 0.0167 and the blend is 1 - e^-0.2 ≈ 0.18
		// of the remaining gap per frame.
		float blend = 1.0F - (float) Math.exp(-STRESS_FILL_SMOOTHNESS * deltaSeconds);
		displayedStressPressure += (targetPressure - displayedStressPressure) * blend;
		return class_3532.method_15363(displayedStressPressure, 0.0F, 1.0F);
	}

	private static void drawStressFill(class_332 context, int x, int y, int size, float pressure) {
		// Example: size 100 and pressure 0.456 give 45.6 pixels: a 45-row solid slice from y+55
		// plus one row at y+54 at alpha 0.6.
		float fillPixels = class_3532.method_15363(size * pressure, 0.0F, size);
		int fullFillHeight = class_3532.method_15375(fillPixels);
		float fractionalFill = fillPixels - fullFillHeight;
		if (fullFillHeight <= 0 && fractionalFill <= 0.0F) {
			return;
		}

		float red = ((STRESS_GREEN_TINT >> 16) & 0xFF) / 255.0F;
		float green = ((STRESS_GREEN_TINT >> 8) & 0xFF) / 255.0F;
		float blue = (STRESS_GREEN_TINT & 0xFF) / 255.0F;
		float alpha = 1.0F;

		if (fullFillHeight > 0) {
			drawStressFillSlice(context, x, y, y + size - fullFillHeight, size, fullFillHeight, red, green, blue, alpha);
		}

		// The partial row is skipped below 0.001 coverage or when the gauge is already full.
		if (fractionalFill > 0.001F && fullFillHeight < size) {
			drawStressFillSlice(context, x, y, y + size - fullFillHeight - 1, size, 1, red, green, blue, alpha * fractionalFill);
		}

		// Restores the white shader color; otherwise later draws would keep the green tint and
		// fractional alpha.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void drawStressFillSlice(class_332 context, int x, int iconY, int targetY, int size, int fillHeight, float red, float green, float blue, float alpha) {
		// Maps the screen slice to the same vertical part of the source texture. For size 100, a
		// slice starting 55 rows down and 45 tall reads source rows from round(281.6) = 282, for a
		// height of round(230.4) = 230.
		float startProgress = (float) (targetY - iconY) / size;
		int sourceY = class_3532.method_15340(Math.round(STRESS_MEN_TEXTURE_SIZE * startProgress), 0, STRESS_MEN_TEXTURE_SIZE - 1);
		// Source height is at least 1 and never runs past the texture bottom.
		int sourceHeight = class_3532.method_15340(Math.round(STRESS_MEN_TEXTURE_SIZE * ((float) fillHeight / size)), 1, STRESS_MEN_TEXTURE_SIZE - sourceY);

		RenderSystem.setShaderColor(red, green, blue, alpha);
		context.method_25293(
			STRESS_MEN_TEXTURE,
			x,
			targetY,
			size,
			fillHeight,
			0.0F,
			sourceY,
			STRESS_MEN_TEXTURE_SIZE,
			sourceHeight,
			STRESS_MEN_TEXTURE_SIZE,
			STRESS_MEN_TEXTURE_SIZE
		);
	}

	private static void drawStressArrow(class_332 context, int x, int y, int size, float pressure) {
		// Angle runs from π at pressure 0 to 0 at pressure 1. The arrow therefore sweeps from the
		// left of the pivot, over the top at 0.5, to the right.
		float angle = (float) (Math.PI - Math.PI * pressure);
		float radius = size * STRESS_ARROW_RADIUS;
		float centerX = x + size * STRESS_ARROW_CENTER_X;
		float centerY = y + size * STRESS_ARROW_CENTER_Y;
		float arrowCenterX = centerX + class_3532.method_15362(angle) * radius;
		// Screen y grows downward, so the sine is subtracted to place the arrow above the pivot.
		float arrowCenterY = centerY - class_3532.method_15374(angle) * radius;
		// The texture is rotated by angle minus 90°, so it is unrotated at the top (pressure 0.5)
		// and tilted ±90° at the ends.
		float rotationDegrees = (float) Math.toDegrees(angle - Math.PI / 2.0D);

		class_4587 matrices = context.method_51448();
		matrices.method_22903();
		matrices.method_46416(arrowCenterX, arrowCenterY, 0.0F);
		matrices.method_22907(class_7833.field_40718.rotationDegrees(rotationDegrees));
		// This shifts the texture so its point near (0.48, 0.47) of its size lands on the arc
		// point before drawing at the origin.
		matrices.method_46416(-size * 0.48F, -size * 0.47F, 0.0F);
		drawScaledStressTexture(context, STRESS_YELLOW_ARROW_TEXTURE, 0, 0, size, size, STRESS_YELLOW_ARROW_TEXTURE_SIZE);
		matrices.method_22909();
	}

	public static void renderRollbackFlash(class_332 context) {
		// tickDelta is passed as 0 and renderFlash does not read it.
		renderFlash(context, 0.0F);
	}

	private static void renderFlash(class_332 context, float tickDelta) {
		// Zero means no flash is running.
		if (flashStartedAtNanos == 0L) {
			return;
		}

		long elapsedNanos = System.nanoTime() - flashStartedAtNanos;
		// A negative or expired elapsed time ends the flash and resets the start to zero.
		if (elapsedNanos < 0L || elapsedNanos >= FLASH_DURATION_NANOS) {
			flashStartedAtNanos = 0L;
			return;
		}

		// Example: 189 ms elapsed gives progress 0.675 and fade progress 0.325 / 0.65 = 0.5, so
		// alpha is 127.
		float progress = elapsedNanos / (float) FLASH_DURATION_NANOS;
		int alpha;
		if (progress <= SOLID_BLACK_PORTION) {
			alpha = 255;
		} else {
			float fadeProgress = (progress - SOLID_BLACK_PORTION)
				/ (1.0F - SOLID_BLACK_PORTION);
			alpha = class_3532.method_15340((int) (255.0F * (1.0F - fadeProgress)), 0, 255);
		}

		if (alpha <= 0) {
			return;
		}

		class_310 client = class_310.method_1551();
		// alpha << 24 gives black with that opacity, drawn over the whole scaled screen.
		context.method_51737(0, 0, client.method_22683().method_4486(), client.method_22683().method_4502(), 1000, alpha << 24);
	}

       @Environment(EnvType.CLIENT)
	private enum SocialChoice {
		PRESSURE,
		ENCOURAGE
	}

	@Environment(EnvType.CLIENT)
	private record AlAreaInventoryLayout(int buttonX, int buttonY, int panelX, int panelY, int panelWidth) {
	}
}
