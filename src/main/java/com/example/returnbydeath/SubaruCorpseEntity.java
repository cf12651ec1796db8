/*
 * Represents a dead player's corpse. create copies the player's position, profile skin texture,
 * equipment and a death animation into tracked data, which the game syncs to clients. On every
 * tick the entity applies its own gravity and drag. Only the server advances the animation
 * counter, up to a completed cap, and it spawns a separate head entity once the animation's head
 * profile reaches its detach tick. Reading and writing NBT round-trips the same values and fills
 * in defaults for absent keys; detachedHeadSpawned is saved so a reloaded corpse does not spawn a
 * second head.
 */
package com.example.returnbydeath;

import com.example.returnbydeath.api.CorpseAnimationDefinition;
import com.mojang.authlib.properties.Property;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1313;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;

public class SubaruCorpseEntity extends class_1297 {
	/**
	 * The completed cap is max(200, duration + 40): a 120-tick animation caps at 200, and a
	 * 300-tick one caps at 340.
	 */
	private static final int MIN_COMPLETED_ANIMATION_TICKS = 200;
	private static final int COMPLETED_ANIMATION_PADDING_TICKS = 40;
	private static final String TEXTURES_PROPERTY_NAME = "textures";
	/**
	 * These are per-tick velocity values: gravity is subtracted from the vertical speed, and the
	 * drag factors multiply the velocity after each move.
	 */
	private static final double GRAVITY_ACCELERATION = 0.08;
	private static final double AIR_DRAG = 0.98;
	private static final double GROUND_HORIZONTAL_DRAG = 0.55;
	/**
	 * On the ground, a horizontal component below this many blocks per tick snaps to zero instead
	 * of shrinking toward zero forever.
	 */
	private static final double STOPPED_VELOCITY_THRESHOLD = 0.003;
	private static final String DETACHED_HEAD_SPAWNED_KEY = "DetachedHeadSpawned";

	/**
	 * Every key registered here needs a default in method_5693, because reading a key that was
	 * never given a value fails.
	 */
	private static final class_2940<Optional<UUID>> OWNER_UUID = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13313);
	private static final class_2940<String> OWNER_NAME = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13326);
	private static final class_2940<String> SKIN_TEXTURE_VALUE = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13326);
	private static final class_2940<String> SKIN_TEXTURE_SIGNATURE = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13326);
	private static final class_2940<String> ANIMATION_ID = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13326);
	private static final class_2940<Integer> ANIMATION_TICKS = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13327);
	private static final class_2940<Integer> ANIMATION_DURATION_TICKS = class_2945.method_12791(
			SubaruCorpseEntity.class, class_2943.field_13327);
	private static final class_2940<class_1799> HEAD_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<class_1799> CHEST_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<class_1799> LEGS_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<class_1799> FEET_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<class_1799> MAIN_HAND_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<class_1799> OFF_HAND_STACK = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13322);
	private static final class_2940<Boolean> MAIN_HAND_RIGHT = class_2945.method_12791(SubaruCorpseEntity.class,
			class_2943.field_13323);

	/**
	 * This flag is not tracked data, so clients never see it; only the server sets it, and NBT
	 * persists it.
	 */
	private boolean detachedHeadSpawned;

	public SubaruCorpseEntity(class_1299<? extends SubaruCorpseEntity> type, class_1937 world) {
		super(type, world);
		enableCorpseGravity();
		method_5684(true);
	}

	/**
	 * The corpse keeps the player's yaw, gets pitch 0 and zero velocity, and is not added to the
	 * world here. setAnimation must run before setAnimationTicks, because the tick clamp reads the
	 * stored duration.
	 */
	public static SubaruCorpseEntity create(class_3222 player, CorpseAnimationDefinition animation) {
		SubaruCorpseEntity corpse = new SubaruCorpseEntity(ReturnByDeathMod.SUBARU_CORPSE_ENTITY_TYPE, player.method_37908());
		corpse.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), 0.0F);
		corpse.method_18799(class_243.field_1353);
		corpse.setOwner(player);
		corpse.setAnimation(animation);
		corpse.setAnimationTicks(0);
		corpse.setEquipmentSnapshot(player);
		return corpse;
	}

	@Override
	protected void method_5693() {
		// Empty strings stand for an unknown owner name and a missing skin, and writeCustomData
		// relies on them to skip the skin keys.
		field_6011.method_12784(OWNER_UUID, Optional.empty());
		field_6011.method_12784(OWNER_NAME, "");
		field_6011.method_12784(SKIN_TEXTURE_VALUE, "");
		field_6011.method_12784(SKIN_TEXTURE_SIGNATURE, "");
		field_6011.method_12784(ANIMATION_ID, CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT.id());
		field_6011.method_12784(ANIMATION_TICKS, 0);
		field_6011.method_12784(ANIMATION_DURATION_TICKS, CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT.durationTicks());
		field_6011.method_12784(HEAD_STACK, class_1799.field_8037);
		field_6011.method_12784(CHEST_STACK, class_1799.field_8037);
		field_6011.method_12784(LEGS_STACK, class_1799.field_8037);
		field_6011.method_12784(FEET_STACK, class_1799.field_8037);
		field_6011.method_12784(MAIN_HAND_STACK, class_1799.field_8037);
		field_6011.method_12784(OFF_HAND_STACK, class_1799.field_8037);
		field_6011.method_12784(MAIN_HAND_RIGHT, true);
	}

	public Optional<UUID> getOwnerUuid() {
		return field_6011.method_12789(OWNER_UUID);
	}

	public String getOwnerName() {
		return field_6011.method_12789(OWNER_NAME);
	}

	public String getSkinTextureValue() {
		return field_6011.method_12789(SKIN_TEXTURE_VALUE);
	}

	public String getSkinTextureSignature() {
		return field_6011.method_12789(SKIN_TEXTURE_SIGNATURE);
	}

	public String getAnimationId() {
		return field_6011.method_12789(ANIMATION_ID);
	}

	public int getAnimationDurationTicks() {
		return field_6011.method_12789(ANIMATION_DURATION_TICKS);
	}

	public int getAnimationTicks() {
		return field_6011.method_12789(ANIMATION_TICKS);
	}

	/**
	 * With 10 synced ticks, a tickDelta of 0.5 and a client age of 12, progress is max(10.5, 12.5)
	 * = 12.5, which is then clamped to the range from 0 to the completed cap.
	 */
	public float getAnimationProgressTicks(float tickDelta) {
		float progressTicks = getAnimationTicks() + tickDelta;
		// On the client, the entity age keeps the animation moving between tracked-data syncs
		if (method_37908().method_8608()) {
			// The synced counter only changes when the server sends an update, while the entity
			// age rises every client tick, so the larger of the two is used.
			progressTicks = Math.max(progressTicks, field_6012 + tickDelta);
		}
		return Math.min(getCompletedAnimationTicks(), Math.max(0.0F, progressTicks));
	}

	public class_1799 getEquippedStack(class_1304 slot) {
		return switch (slot) {
			case field_6169 -> field_6011.method_12789(HEAD_STACK);
			case field_6174 -> field_6011.method_12789(CHEST_STACK);
			case field_6172 -> field_6011.method_12789(LEGS_STACK);
			case field_6166 -> field_6011.method_12789(FEET_STACK);
			case field_6173 -> field_6011.method_12789(MAIN_HAND_STACK);
			case field_6171 -> field_6011.method_12789(OFF_HAND_STACK);
		};
	}

	public boolean isMainHandRight() {
		return field_6011.method_12789(MAIN_HAND_RIGHT);
	}

	public boolean isDetachedHeadSpawned() {
		return detachedHeadSpawned;
	}

	/**
	 * Only the first "textures" property is used. A missing property leaves both strings empty,
	 * and a property without a signature leaves only the signature empty.
	 */
	private void setOwner(class_3222 player) {
		String textureValue = "";
		String textureSignature = "";
		Collection<Property> textures = player.method_7334().getProperties().get(TEXTURES_PROPERTY_NAME);
		if (!textures.isEmpty()) {
			Property texture = textures.iterator().next();
			textureValue = texture.getValue();
			textureSignature = texture.hasSignature() ? texture.getSignature() : "";
		}

		setOwner(player.method_5667(), player.method_7334().getName(), textureValue, textureSignature);
	}

	/**
	 * Null strings are stored as "" because the tracked string defaults and the NBT writer expect
	 * non-null values; the owner name also becomes the entity's custom name.
	 */
	private void setOwner(UUID uuid, String name, String skinTextureValue, String skinTextureSignature) {
		field_6011.method_12778(OWNER_UUID, Optional.of(uuid));
		field_6011.method_12778(OWNER_NAME, name == null ? "" : name);
		field_6011.method_12778(SKIN_TEXTURE_VALUE, skinTextureValue == null ? "" : skinTextureValue);
		field_6011.method_12778(SKIN_TEXTURE_SIGNATURE, skinTextureSignature == null ? "" : skinTextureSignature);
		method_5665(class_2561.method_43470(getOwnerName()));
		method_5880(false);
	}

	private void setAnimation(CorpseAnimationDefinition animation) {
		// A null animation falls back to the general unarmed front definition, so the id and the
		// duration always come from one definition.
		CorpseAnimationDefinition definition = animation == null ? CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT : animation;
		field_6011.method_12778(ANIMATION_ID, definition.id());
		field_6011.method_12778(ANIMATION_DURATION_TICKS, definition.durationTicks());
	}

	private void setAnimationTicks(int ticks) {
		// The value is clamped to the range from 0 to the completed cap: -5 stores 0, and 999 with
		// a cap of 200 stores 200.
		field_6011.method_12778(ANIMATION_TICKS, Math.min(getCompletedAnimationTicks(), Math.max(0, ticks)));
	}

	private void setEquipmentSnapshot(class_3222 player) {
		// Each stack is copied, so later changes to the player's inventory do not alter the
		// corpse's snapshot.
		field_6011.method_12778(HEAD_STACK, player.method_6118(class_1304.field_6169).method_7972());
		field_6011.method_12778(CHEST_STACK, player.method_6118(class_1304.field_6174).method_7972());
		field_6011.method_12778(LEGS_STACK, player.method_6118(class_1304.field_6172).method_7972());
		field_6011.method_12778(FEET_STACK, player.method_6118(class_1304.field_6166).method_7972());
		field_6011.method_12778(MAIN_HAND_STACK, player.method_6047().method_7972());
		field_6011.method_12778(OFF_HAND_STACK, player.method_6079().method_7972());
		// The value is true only when the player's main arm equals class_1306.field_6183.
		field_6011.method_12778(MAIN_HAND_RIGHT, player.method_6068() == class_1306.field_6183);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		// Physics runs on whichever side ticks the entity, but the animation counter and the head
		// spawn are server-only; clients advance the animation through getAnimationProgressTicks.
		tickCorpseGravity();
		int completedTicks = getCompletedAnimationTicks();
		if (!method_37908().method_8608() && getAnimationTicks() < completedTicks) {
			setAnimationTicks(getAnimationTicks() + 1);
			// The head check runs only on ticks where the counter still advances. A detach tick at
			// or beyond the completed cap is therefore never reached here.
			spawnDetachedHeadIfReady();
		}
	}

	private void spawnDetachedHeadIfReady() {
		// A null profile means this animation has no detached head. The flag is set before the
		// head is created, so the spawn happens at most once per corpse.
		if (detachedHeadSpawned) {
			return;
		}
		CorpseDetachedHeadPhysics.Profile profile = CorpseDetachedHeadPhysics.getProfile(getAnimationId());
		if (profile == null || getAnimationTicks() < profile.detachTick()) {
			return;
		}
		detachedHeadSpawned = true;
		CorpseDetachedHeadPhysics.SpawnState spawn = profile.createSpawnState(this);
		SubaruCorpseHeadEntity head = SubaruCorpseHeadEntity.create(this, profile, spawn);
		method_37908().method_8649(head);
	}

	/**
	 * Gravity is added only when the corpse was airborne before the move. A corpse falling from
	 * rest has -0.08 after tick one, which drag turns into -0.0784; tick two gives (-0.0784 -
	 * 0.08) × 0.98 ≈ -0.1552.
	 */
	private void tickCorpseGravity() {
		// This is reapplied every tick, so the corpse keeps falling even if the flag or setting is
		// changed between ticks.
		enableCorpseGravity();
		class_243 velocity = method_18798();
		if (!method_24828()) {
			velocity = velocity.method_1031(0.0, -GRAVITY_ACCELERATION, 0.0);
		}
		method_5784(class_1313.field_6308, velocity);
		class_243 movedVelocity = velocity;
		if (method_24828()) {
			// After landing, vertical speed is zeroed and each horizontal part is multiplied by
			// 0.55 until it drops below the stop threshold.
			movedVelocity = new class_243(
					Math.abs(movedVelocity.field_1352) < STOPPED_VELOCITY_THRESHOLD ? 0.0 : movedVelocity.field_1352 * GROUND_HORIZONTAL_DRAG,
					0.0,
					Math.abs(movedVelocity.field_1350) < STOPPED_VELOCITY_THRESHOLD ? 0.0 : movedVelocity.field_1350 * GROUND_HORIZONTAL_DRAG
			);
		} else {
			// In the air, all three components keep 98% of their value.
			movedVelocity = movedVelocity.method_1021(AIR_DRAG);
		}
		method_18799(movedVelocity);
	}

	private void enableCorpseGravity() {
		field_5960 = false;
		method_5875(false);
	}

	/**
	 * The completed tick count bounds both the stored counter and the client-side progress.
	 */
	private int getCompletedAnimationTicks() {
		return Math.max(MIN_COMPLETED_ANIMATION_TICKS, getAnimationDurationTicks() + COMPLETED_ANIMATION_PADDING_TICKS);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		// NbtCompound.getString returns "" for absent keys, so old saves load with no owner name
		// and no skin.
		if (nbt.method_25928("OwnerUuid")) {
			field_6011.method_12778(OWNER_UUID, Optional.of(nbt.method_25926("OwnerUuid")));
		} else {
			field_6011.method_12778(OWNER_UUID, Optional.empty());
		}
		field_6011.method_12778(OWNER_NAME, nbt.method_10558("OwnerName"));
		field_6011.method_12778(SKIN_TEXTURE_VALUE, nbt.method_10558("SkinTextureValue"));
		field_6011.method_12778(SKIN_TEXTURE_SIGNATURE, nbt.method_10558("SkinTextureSignature"));
		String animationId = nbt.method_10558("AnimationId");
		// A blank id is replaced by the looked-up definition's id. A non-blank id is kept as
		// saved, and only the duration falls back to the looked-up definition when the duration
		// key is absent.
		CorpseAnimationDefinition animation = CorpseAnimationDefinitions.getOrDefault(animationId);
		field_6011.method_12778(ANIMATION_ID, animationId == null || animationId.isBlank() ? animation.id() : animationId);
		field_6011.method_12778(
				ANIMATION_DURATION_TICKS,
				nbt.method_10545("AnimationDurationTicks") ? Math.max(1, nbt.method_10550("AnimationDurationTicks")) : animation.durationTicks()
		);
		// Corpses saved without a tick count load with their animation already finished
		setAnimationTicks(nbt.method_10545("AnimationTicks")
				? nbt.method_10550("AnimationTicks")
				: Math.max(MIN_COMPLETED_ANIMATION_TICKS, getAnimationDurationTicks() + COMPLETED_ANIMATION_PADDING_TICKS));
		readStack(nbt, "HeadItem", HEAD_STACK);
		readStack(nbt, "ChestItem", CHEST_STACK);
		readStack(nbt, "LegsItem", LEGS_STACK);
		readStack(nbt, "FeetItem", FEET_STACK);
		readStack(nbt, "MainHandItem", MAIN_HAND_STACK);
		readStack(nbt, "OffHandItem", OFF_HAND_STACK);
		// A missing MainHandRight key reads as right-handed.
		field_6011.method_12778(MAIN_HAND_RIGHT, !nbt.method_10545("MainHandRight") || nbt.method_10577("MainHandRight"));
		// When the flag was never saved, it is inferred from the animation id and the current
		// ticks, so a finished corpse does not spawn its head again.
		detachedHeadSpawned = nbt.method_10545(DETACHED_HEAD_SPAWNED_KEY)
				? nbt.method_10577(DETACHED_HEAD_SPAWNED_KEY)
				: CorpseDetachedHeadPhysics.shouldHideCorpseHead(getAnimationId(), getAnimationTicks());
		enableCorpseGravity();
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		// Empty skin strings and empty stacks are left out of the tag; readCustomData restores
		// them as "" and as the empty stack.
		getOwnerUuid().ifPresent(uuid -> nbt.method_25927("OwnerUuid", uuid));
		nbt.method_10582("OwnerName", getOwnerName());
		if (!getSkinTextureValue().isEmpty()) {
			nbt.method_10582("SkinTextureValue", getSkinTextureValue());
		}
		if (!getSkinTextureSignature().isEmpty()) {
			nbt.method_10582("SkinTextureSignature", getSkinTextureSignature());
		}
		nbt.method_10582("AnimationId", getAnimationId());
		nbt.method_10569("AnimationDurationTicks", getAnimationDurationTicks());
		nbt.method_10569("AnimationTicks", getAnimationTicks());
		writeStack(nbt, "HeadItem", getEquippedStack(class_1304.field_6169));
		writeStack(nbt, "ChestItem", getEquippedStack(class_1304.field_6174));
		writeStack(nbt, "LegsItem", getEquippedStack(class_1304.field_6172));
		writeStack(nbt, "FeetItem", getEquippedStack(class_1304.field_6166));
		writeStack(nbt, "MainHandItem", getEquippedStack(class_1304.field_6173));
		writeStack(nbt, "OffHandItem", getEquippedStack(class_1304.field_6171));
		nbt.method_10556("MainHandRight", isMainHandRight());
		nbt.method_10556(DETACHED_HEAD_SPAWNED_KEY, detachedHeadSpawned);
	}

	private void readStack(class_2487 nbt, String key, class_2940<class_1799> trackedData) {
		// An absent key yields the empty stack, which matches the tracked-data default.
		field_6011.method_12778(trackedData, nbt.method_10545(key) ? class_1799.method_7915(nbt.method_10562(key)) : class_1799.field_8037);
	}

	private static void writeStack(class_2487 nbt, String key, class_1799 stack) {
		// Empty stacks are skipped, so a slot with nothing in it adds no key to the tag.
		if (!stack.method_7960()) {
			nbt.method_10566(key, stack.method_7953(new class_2487()));
		}
	}

	@Override
	public class_2596<class_2602> method_18002() {
		// The spawn packet is built from this entity; the owner, skin, animation and equipment
		// reach clients as tracked data.
		return new class_2604(this);
	}

	@Override
	public boolean method_5732() {
		return false;
	}

	@Override
	public boolean method_30948() {
		return false;
	}

	@Override
	public boolean method_31746() {
		return true;
	}
}
