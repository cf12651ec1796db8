/*
 * Works out where a head piece separated from the corpse should appear and how it should move,
 * using a fixed table of profiles keyed by animation id. shouldHideCorpseHead reports whether an
 * animation has reached its detach tick. Profile.createSpawnState turns two poses into the spawn
 * state: the detach pose and the keyframe after it. The position comes from the detach pose, and
 * the launch velocity from the change between the two poses over their time gap. Ids missing from
 * the table have no profile, so no head is hidden or spawned for them.
 */
package com.example.returnbydeath;

import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class CorpseDetachedHeadPhysics {
	/**
	 * Pose offsets are in model units of one sixteenth of a block.
	 */
	private static final double MODEL_UNIT_TO_BLOCK = 0.0625D;
	private static final double BASE_HEAD_Y = 1.45D;
	private static final double MIN_SPAWN_Y = 0.28D;
	private static final double LAUNCH_SPEED_SCALE = 0.32D;
	private static final double MAX_HORIZONTAL_SPEED = 0.45D;
	private static final double MAX_UPWARD_SPEED = 0.35D;
	/**
	 * Vertical launch speed is clamped between this and MAX_UPWARD_SPEED, while horizontal speed
	 * is capped by its length rather than per axis.
	 */
	private static final double MAX_DOWNWARD_SPEED = -0.22D;
	/**
	 * Each profile gives the detach tick, the pose at detach and the following pose (time in
	 * seconds, then x, y, z in model units), then pitch, roll and roll velocity; the two trident
	 * profiles differ only in the signs of z, roll and roll velocity.
	 */
	private static final Map<String, Profile> PROFILES = Map.of(
		"general_unarmed_front",
			new Profile(
				5,
				new KeyPose(0.2500D, 0.0000D, 13.0000D, 34.0000D),
				new KeyPose(0.2917D, 0.0000D, 8.0000D, 38.0000D),
				0.0F,
				20.0F,
				10.0F
			),
			"general_unarmed_back",
			new Profile(
				5,
				new KeyPose(0.2500D, 0.0000D, 11.0000D, -28.5000D),
				new KeyPose(0.5000D, 0.0000D, -16.0000D, -57.0000D),
				0.0F,
				-20.0F,
				-10.0F
			),
			"trident_throwing_front",
			new Profile(
				3,
				new KeyPose(0.1250D, 0.0000D, -3.0000D, 52.5000D),
				new KeyPose(0.2500D, 0.0000D, -20.0000D, 105.0000D),
				0.0F,
				42.0F,
				18.0F
			),
			"trident_throwing_back",
			new Profile(
				3,
				new KeyPose(0.1250D, 0.0000D, -3.0000D, -52.5000D),
				new KeyPose(0.2500D, 0.0000D, -20.0000D, -105.0000D),
				0.0F,
				-42.0F,
				-18.0F
			)
	);

	private CorpseDetachedHeadPhysics() {
	}

	public static Profile getProfile(String animationId) {
		return PROFILES.get(animationId);
	}

	/**
	 * Unknown ids give false, so only listed animations hide the head; general_unarmed_front, for
	 * example, hides it from tick 5 onward.
	 */
	public static boolean shouldHideCorpseHead(String animationId, float animationTicks) {
		Profile profile = getProfile(animationId);
		return profile != null && animationTicks >= profile.detachTick();
	}

	public record SpawnState(class_243 position, class_243 velocity, float yaw, float pitch, float roll) {
	}

	public record Profile(int detachTick, KeyPose detachPose, KeyPose nextPose, float pitch, float roll, float rollVelocity) {
		public SpawnState createSpawnState(SubaruCorpseEntity corpse) {
			class_243 position = corpse.method_19538().method_1019(toWorldOffset(corpse, this.detachPose));
			// Raises the spawn point to at least 0.28 above the corpse's height from method_23318,
			// so a low pose cannot place the head below that.
			if (position.field_1351 < corpse.method_23318() + MIN_SPAWN_Y) {
				position = new class_243(position.field_1352, corpse.method_23318() + MIN_SPAWN_Y, position.field_1350);
			}

			// Converts the pose gap to ticks at 20 per second, with a floor of 1:
			// general_unarmed_front's gap from 0.2500 to 0.2917 is about 0.83 ticks and becomes 1.
			double intervalTicks = Math.max(1.0D, (this.nextPose.timeSeconds() - this.detachPose.timeSeconds()) * 20.0D);
			// For general_unarmed_front, y going from 13 to 8 raises the head 0.3125 block, and z
			// going from 34 to 38 moves it 0.25 block against the facing; scaled by 0.32 per tick,
			// that is 0.1 up and 0.08 backward.
			class_243 rawVelocity = toWorldOffset(corpse, this.nextPose)
				.method_1020(toWorldOffset(corpse, this.detachPose))
				.method_1021(LAUNCH_SPEED_SCALE / intervalTicks);
			// The vector from method_18798 is added before clamping, so the caps limit the
			// combined speed.
			class_243 velocity = clampLaunchVelocity(rawVelocity.method_1019(corpse.method_18798()));
			return new SpawnState(position, velocity, corpse.method_36454(), this.pitch, this.roll);
		}

		/**
		 * Rotates a pose by the corpse's yaw: x runs along right, negated z along forward, and
		 * negated y is added to BASE_HEAD_Y; at yaw 0, forward is +Z and right is +X.
		 */
		private class_243 toWorldOffset(SubaruCorpseEntity corpse, KeyPose pose) {
			double yawRadians = Math.toRadians(corpse.method_36454());
			class_243 forward = new class_243(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
			class_243 right = new class_243(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
			double x = pose.x() * MODEL_UNIT_TO_BLOCK;
			double y = -pose.y() * MODEL_UNIT_TO_BLOCK;
			double z = -pose.z() * MODEL_UNIT_TO_BLOCK;

			return right.method_1021(x)
				.method_1019(forward.method_1021(z))
				.method_1031(0.0D, BASE_HEAD_Y + y, 0.0D);
		}

		/**
		 * Scales x and z by one factor so the direction is kept: (0.6, 0.5, 0.8) has horizontal
		 * length 1.0, scales by 0.45 and ends as (0.27, 0.35, 0.36).
		 */
		private class_243 clampLaunchVelocity(class_243 velocity) {
			double horizontalLength = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
			double horizontalScale = horizontalLength > MAX_HORIZONTAL_SPEED ? MAX_HORIZONTAL_SPEED / horizontalLength : 1.0D;
			double y = class_3532.method_15350(velocity.field_1351, MAX_DOWNWARD_SPEED, MAX_UPWARD_SPEED);
			return new class_243(velocity.field_1352 * horizontalScale, y, velocity.field_1350 * horizontalScale);
		}
	}

	private record KeyPose(double timeSeconds, double x, double y, double z) {
	}
}
