/*
 * Keeps one rollback area per player: a player spends a use or relies on a permanent unlock to
 * capture an AreaSnapshot around themselves, and a later death inside that area is cancelled and
 * queued instead. At the end of the server tick each queued player has the area's blocks, entities
 * and their own saved state put back. Per-player data is persisted in AlAreaRollbackState, looked
 * up from the server on every call, while the pending queue and tick counter live only in this
 * instance. A pending death rollback in WorldSnapshotManager outranks area rollbacks, both when a
 * death is decided and when the queue is drained. Boundary particles are drawn for online owners
 * every tenth tick.
 */
package com.example.returnbydeath;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

public class AlAreaRollbackManager {
	/**
	 * Used as a modulus on ticks; since ticks is incremented before the check, particles appear on
	 * ticks 10, 20, 30 and so on.
	 */
	private static final int AREA_BOUNDARY_PARTICLE_INTERVAL_TICKS = 10;
	/**
	 * Centers a particle horizontally in its block, and is the height used when the block below
	 * fails method_26215.
	 */
	private static final double AREA_BOUNDARY_PARTICLE_OFFSET = 0.5D;
	/**
	 * A fixed id lets applyAreaWeakness remove the previous modifier before adding a new one, so
	 * stacks are replaced rather than accumulated as separate modifiers.
	 */
	private static final UUID AL_AREA_WEAKNESS_ATTACK_DAMAGE_MODIFIER_ID = UUID.fromString("b1e5fd28-6ea7-41fa-9e5e-fdaeb1c4ef75");
	private static final String AL_AREA_WEAKNESS_ATTACK_DAMAGE_MODIFIER_NAME = "Al area rollback weakness";
	/**
	 * Each stack takes 2 percent: 10 stacks give -0.2, and the clamp in applyAreaWeakness is
	 * reached at 50 stacks.
	 */
	private static final double AL_AREA_ATTACK_DAMAGE_REDUCTION_PER_STACK = 0.02D;
	/**
	 * Holds owners whose death was cancelled this tick; it is not persisted, so a queued rollback
	 * does not survive this instance.
	 */
	private final Queue<PendingAreaRollback> pendingRollbacks = new ArrayDeque<>();
	private long ticks;

	/**
	 * Grants one extra placement; there is no upper limit on uses, and the action bar shows the
	 * count after the increment.
	 */
	public void addUse(class_3222 player) {
		AlAreaRollbackState state = getState(player);
		AlAreaRollbackState.PlayerData playerData = state.getOrCreatePlayer(player.method_5667());
		// method_80 is called before each change to persisted player data throughout this class.
		state.method_80();
		playerData.uses++;
		ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_USE_UNLOCKED, playerData.uses);
		ReturnByDeathMod.syncAlAreaStatus(player);
	}

	/**
	 * The flag is only written once, but the message and status sync are sent on every call, even
	 * when already unlocked.
	 */
	public void unlockPermanent(class_3222 player) {
		AlAreaRollbackState state = getState(player);
		AlAreaRollbackState.PlayerData playerData = state.getOrCreatePlayer(player.method_5667());
		if (!playerData.permanentUnlocked) {
			state.method_80();
			playerData.permanentUnlocked = true;
		}

		ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_PERMANENT_UNLOCKED);
		ReturnByDeathMod.syncAlAreaStatus(player);
	}

	/**
	 * Acts as a toggle: an existing area is always cancelled first, even when the player has no
	 * uses left.
	 */
	public void toggleArea(class_3222 player) {
		if (player.method_7325()) {
			return;
		}

		AlAreaRollbackState state = getState(player);
		AlAreaRollbackState.PlayerData playerData = state.getOrCreatePlayer(player.method_5667());
		if (playerData.area != null) {
			cancelArea(player, state, playerData);
			return;
		}

		if (!playerData.canPlaceArea()) {
			ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_NO_USES);
			return;
		}

		// The center is only used for the height check; the candidate below is captured from the
		// player itself.
		class_2338 center = player.method_24515().method_10062();
		class_3218 world = player.method_51469();
		if (!isWithinWorldHeight(world, center)) {
			ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_WORLD_BOUNDS);
			return;
		}

		// The snapshot is taken before the overlap test and simply dropped if placement is
		// refused, so a rejected attempt costs no use.
		AlAreaRollbackState.AreaSnapshot candidate = AlAreaRollbackState.AreaSnapshot.capture(player);
		if (overlapsOtherArea(state, player.method_5667(), candidate)) {
			ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_OVERLAP);
			return;
		}

		state.method_80();
		// A use is deducted only after every check has passed, and never for permanently unlocked
		// players.
		if (!playerData.permanentUnlocked) {
			playerData.uses--;
		}
		playerData.area = candidate;
		ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_PLACED);
		ReturnByDeathMod.syncAlAreaStatus(player);
	}

	/**
	 * Returns true only when the area takes over this death: the player is patched up right away
	 * and their UUID queued for restoreArea at the end of the tick. A pending global death
	 * rollback wins and makes this return false.
	 */
	public boolean onAllowDeath(class_3222 player) {
		if (ReturnByDeathMod.getSnapshotManager().hasPendingDeathRollback()) {
			return false;
		}

		AlAreaRollbackState.PlayerData playerData = getState(player).getPlayer(player.method_5667());
		// contains is checked at death time and again in restoreArea, so a player who ends up
		// outside the area by then gets no rollback.
		if (playerData != null && playerData.area != null && playerData.area.contains(player)) {
			stabilizePlayerAfterCancelledDeath(player);
			pendingRollbacks.add(new PendingAreaRollback(player.method_5667()));
			return true;
		}

		return false;
	}

	public void onEndServerTick(MinecraftServer server) {
		ticks++;
		// Particles are handled before the early returns, so they keep drawing when nothing is
		// queued.
		tickAreaBoundaryParticles(server);
		if (pendingRollbacks.isEmpty()) {
			return;
		}

		// When a global death rollback is pending, every queued area rollback is discarded rather
		// than deferred.
		if (ReturnByDeathMod.getSnapshotManager().hasPendingDeathRollback()) {
			pendingRollbacks.clear();
			return;
		}

		// Only the entries present now are processed; anything queued while restoring waits for
		// the next tick.
		int pendingCount = pendingRollbacks.size();
		for (int i = 0; i < pendingCount; i++) {
			PendingAreaRollback pendingRollback = pendingRollbacks.poll();
			if (pendingRollback == null) {
				break;
			}

			// An owner who is offline by now loses the queued rollback, since the entry has
			// already been polled.
			class_3222 player = server.method_3760().method_14602(pendingRollback.playerUuid);
			if (player != null) {
				restoreArea(player);
			}
		}
	}

	/**
	 * Drops queued rollbacks only; stored areas and uses are left as they are.
	 */
	public void clear() {
		pendingRollbacks.clear();
	}

	/**
	 * Removes every stored area, including those of offline owners. Online owners get their base
	 * weakness restored right away; offline owners only lose the area, and onPlayerJoin then
	 * strips the modifier because area is null. Returns the number of areas removed, and only
	 * marks state and clears the queue when that is above zero.
	 */
	public int deleteAllAreas(MinecraftServer server) {
		AlAreaRollbackState state = getState(server);
		int removedAreas = 0;

		for (AlAreaRollbackState.PlayerData playerData : state.getPlayers()) {
			AlAreaRollbackState.AreaSnapshot area = playerData.area;
			if (area == null) {
				continue;
			}

			class_3222 player = server.method_3760().method_14602(playerData.uuid);
			if (player != null) {
				restoreBaseWeakness(player, area);
				ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_REMOVED);
			}

			playerData.area = null;
			if (player != null) {
				ReturnByDeathMod.syncAlAreaStatus(player);
			}
			removedAreas++;
		}

		if (removedAreas > 0) {
			pendingRollbacks.clear();
			state.method_80();
		}

		return removedAreas;
	}

	/**
	 * Reapplies the attack damage modifier from the stored stack count when weakness is enabled;
	 * otherwise removes any left over from an earlier session.
	 */
	public void onPlayerJoin(class_3222 player) {
		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}

		AlAreaRollbackState.PlayerData playerData = getState(server).getPlayer(player.method_5667());
		AlAreaRollbackState.AreaSnapshot area = playerData == null ? null : playerData.area;
		if (area != null && ReturnByDeathServerConfig.shouldApplyWeaknessOnAlAreaRollback()) {
			applyAreaWeakness(player, area);
		} else {
			removeAlAreaWeaknessModifier(player);
		}
	}

	/**
	 * Reads without creating a player record; negative uses are shown as 0.
	 */
	public AlAreaStatus getStatus(class_3222 player) {
		AlAreaRollbackState.PlayerData playerData = getState(player).getPlayer(player.method_5667());
		if (playerData == null) {
			return new AlAreaStatus(false, 0, false);
		}

		return new AlAreaStatus(playerData.area != null, Math.max(0, playerData.uses), playerData.permanentUnlocked);
	}

	/**
	 * Silently does nothing when the record, area, server or stored dimension is missing, or when
	 * the player is no longer inside the area.
	 */
	private void restoreArea(class_3222 player) {
		AlAreaRollbackState state = getState(player);
		AlAreaRollbackState.PlayerData playerData = state.getPlayer(player.method_5667());
		if (playerData == null || playerData.area == null) {
			return;
		}

		AlAreaRollbackState.AreaSnapshot area = playerData.area;
		if (!area.contains(player)) {
			return;
		}

		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}

		class_3218 world = server.method_3847(area.dimension);
		if (world == null) {
			return;
		}

		boolean restoreBlocks = ReturnByDeathServerConfig.shouldRestoreBlocksOnAlAreaRollback();
		boolean restoreEntities = ReturnByDeathServerConfig.shouldRestoreEntitiesOnAlAreaRollback();
		boolean applyWeakness = ReturnByDeathServerConfig.shouldApplyWeaknessOnAlAreaRollback();
		// The stack is counted before restoring, so the weakness applied in restorePlayer already
		// includes this rollback.
		if (applyWeakness) {
			state.method_80();
			area.weaknessStacks++;
		}
		ReturnByDeathMod.playRollbackFlash(player);
		// Any open container screen is closed before blocks change under it.
		closeOpenHandledScreen(player);

		if (restoreBlocks || restoreEntities) {
			WorldSnapshotManager snapshotManager = ReturnByDeathMod.getSnapshotManager();
			// Contraption source blocks are only gathered when blocks are restored; with entities
			// alone the map is empty and every contraption step is skipped.
			Map<class_2338, class_2680> createContraptionSourceBlocks = restoreBlocks
					? snapshotManager.getCreateContraptionStaticSourceBlocks(area.entities)
					: Map.of();
			boolean hasCreateContraptions = !createContraptionSourceBlocks.isEmpty();
			if (hasCreateContraptions) {
				// Live contraptions in the box are discarded before blocks and entities are
				// written, and cleaned up again only after both are done.
				snapshotManager.discardLiveCreateContraptionsIntersectingBox(world, area.getBox());
			}

			if (restoreBlocks) {
				restoreBlocks(world, area, createContraptionSourceBlocks);
			}
			if (restoreEntities) {
				restoreEntities(world, area);
			}

			if (hasCreateContraptions) {
				snapshotManager.cleanupCreateContraptionsAfterAreaRollback(world, area.getBox());
			}
		}

		// The player is restored last, after the world around them has been reset.
		restorePlayer(player, world, area);
		ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_ROLLBACK_TRIGGERED);
		ReturnByDeathMod.playReloadSound(player);
	}

	/**
	 * Runs on every tenth tick only, and skips owners who are offline or in a different dimension
	 * from their area.
	 */
	private void tickAreaBoundaryParticles(MinecraftServer server) {
		if (ticks % AREA_BOUNDARY_PARTICLE_INTERVAL_TICKS != 0) {
			return;
		}

		AlAreaRollbackState state = getState(server);
		for (AlAreaRollbackState.PlayerData playerData : state.getPlayers()) {
			AlAreaRollbackState.AreaSnapshot area = playerData.area;
			if (area == null) {
				continue;
			}

			class_3222 owner = server.method_3760().method_14602(playerData.uuid);
			if (owner == null || !owner.method_51469().method_27983().equals(area.dimension)) {
				continue;
			}

			class_3218 world = server.method_3847(area.dimension);
			if (world == null) {
				continue;
			}

			spawnAreaBoundaryParticles(world, owner, area);
		}
	}

	/**
	 * Traces the twelve edges of the box. A 5x5x5 area makes 60 calls with each corner visited
	 * three times; the shared set keeps each resolved position to one particle.
	 */
	private void spawnAreaBoundaryParticles(class_3218 world, class_3222 owner, AlAreaRollbackState.AreaSnapshot area) {
		int minX = area.min.method_10263();
		int minY = area.min.method_10264();
		int minZ = area.min.method_10260();
		int maxX = area.max.method_10263();
		int maxY = area.max.method_10264();
		int maxZ = area.max.method_10260();

		Set<class_2338> particlePositions = new HashSet<>();
		for (int x = minX; x <= maxX; x++) {
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, x, minY, minZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, x, minY, maxZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, x, maxY, minZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, x, maxY, maxZ);
		}

		for (int y = minY; y <= maxY; y++) {
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, minX, y, minZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, minX, y, maxZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, maxX, y, minZ);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, maxX, y, maxZ);
		}

		for (int z = minZ; z <= maxZ; z++) {
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, minX, minY, z);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, minX, maxY, z);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, maxX, minY, z);
			spawnAreaBoundaryParticle(world, owner, particlePositions, area, maxX, maxY, z);
		}
	}

	/**
	 * Resolution can move a point, so two edge points may land on the same block; the set check
	 * keeps that block to one particle.
	 */
	private void spawnAreaBoundaryParticle(class_3218 world, class_3222 owner, Set<class_2338> particlePositions, AlAreaRollbackState.AreaSnapshot area, int x, int y, int z) {
		class_2338 pos = resolveAreaBoundaryParticlePos(world, owner, area, new class_2338(x, y, z));
		if (pos == null || !particlePositions.add(pos)) {
			return;
		}

		// A particle sits 0.5 up when the block below fails method_26215, and 0.08 up when it
		// rests on that block.
		double particleY = world.method_8320(pos.method_10074()).method_26215()
				? pos.method_10264() + AREA_BOUNDARY_PARTICLE_OFFSET
				: pos.method_10264() + 0.08D;
		world.method_14166(
				owner,
				class_2398.field_11249,
				false,
				pos.method_10263() + AREA_BOUNDARY_PARTICLE_OFFSET,
				particleY,
				pos.method_10260() + AREA_BOUNDARY_PARTICLE_OFFSET,
				1,
				0.02D,
				0.02D,
				0.02D,
				0.0D
		);
	}

	/**
	 * Falls back in order: the edge point itself, then a spot in the same column, then a spot
	 * stepping inward; null means no particle for this point.
	 */
	private class_2338 resolveAreaBoundaryParticlePos(class_3218 world, class_3222 owner, AlAreaRollbackState.AreaSnapshot area, class_2338 pos) {
		if (isDisplayableAreaBoundaryParticlePos(world, owner, pos)) {
			return pos;
		}

		class_2338 projectedPos = findDisplayableAreaBoundaryParticleColumnPos(world, owner, area, pos.method_10263(), pos.method_10260());
		if (projectedPos != null) {
			return projectedPos;
		}

		return findInwardDisplayableAreaBoundaryParticlePos(world, owner, area, pos);
	}

	/**
	 * Scans the column bottom-up within the area's height, clamped to the world's build range, and
	 * returns null when that range is empty. The first pass prefers a displayable cell whose block
	 * below fails method_26215; the second takes the lowest displayable cell of any kind.
	 */
	private class_2338 findDisplayableAreaBoundaryParticleColumnPos(class_3218 world, class_3222 owner, AlAreaRollbackState.AreaSnapshot area, int x, int z) {
		int minY = Math.max(area.min.method_10264(), world.method_31607());
		int maxY = Math.min(area.max.method_10264(), world.method_31600() - 1);
		if (minY > maxY) {
			return null;
		}

		for (int y = minY; y <= maxY; y++) {
			class_2338 candidate = new class_2338(x, y, z);
			if (!world.method_8320(candidate.method_10074()).method_26215()
					&& isDisplayableAreaBoundaryParticlePos(world, owner, candidate)) {
				return candidate;
			}
		}

		for (int y = minY; y <= maxY; y++) {
			class_2338 candidate = new class_2338(x, y, z);
			if (isDisplayableAreaBoundaryParticlePos(world, owner, candidate)) {
				return candidate;
			}
		}

		return null;
	}

	/**
	 * Moves diagonally inward from every face the point lies on; for example, a point at minX and
	 * maxZ steps by (1, 0, -1). Each step tries the cell itself and then its column, for at most
	 * RADIUS steps.
	 */
	private class_2338 findInwardDisplayableAreaBoundaryParticlePos(class_3218 world, class_3222 owner, AlAreaRollbackState.AreaSnapshot area, class_2338 pos) {
		int stepX = inwardStep(pos.method_10263(), area.min.method_10263(), area.max.method_10263());
		int stepY = inwardStep(pos.method_10264(), area.min.method_10264(), area.max.method_10264());
		int stepZ = inwardStep(pos.method_10260(), area.min.method_10260(), area.max.method_10260());
		// A point on no face has no inward direction, so no particle is drawn for it.
		if (stepX == 0 && stepY == 0 && stepZ == 0) {
			return null;
		}

		for (int distance = 1; distance <= AlAreaRollbackState.RADIUS; distance++) {
			class_2338 candidate = pos.method_10069(stepX * distance, stepY * distance, stepZ * distance);
			if (!isWithinArea(area, candidate)) {
				continue;
			}

			if (isDisplayableAreaBoundaryParticlePos(world, owner, candidate)) {
				return candidate;
			}

			class_2338 projectedCandidate = findDisplayableAreaBoundaryParticleColumnPos(world, owner, area, candidate.method_10263(), candidate.method_10260());
			if (projectedCandidate != null) {
				return projectedCandidate;
			}
		}

		return null;
	}

	/**
	 * When min equals max, the min check runs first, so a flat side still steps by +1.
	 */
	private int inwardStep(int value, int min, int max) {
		if (value == min) {
			return 1;
		}
		if (value == max) {
			return -1;
		}
		return 0;
	}

	/**
	 * All bounds are inclusive.
	 */
	private boolean isWithinArea(AlAreaRollbackState.AreaSnapshot area, class_2338 pos) {
		return pos.method_10263() >= area.min.method_10263() && pos.method_10263() <= area.max.method_10263()
				&& pos.method_10264() >= area.min.method_10264() && pos.method_10264() <= area.max.method_10264()
				&& pos.method_10260() >= area.min.method_10260() && pos.method_10260() <= area.max.method_10260();
	}

	/**
	 * A cell qualifies only inside the world's height range, with method_26215 true for its own
	 * block state, and in the owner's direct line of sight.
	 */
	private boolean isDisplayableAreaBoundaryParticlePos(class_3218 world, class_3222 owner, class_2338 pos) {
		return pos.method_10264() >= world.method_31607()
				&& pos.method_10264() < world.method_31600()
				&& world.method_8320(pos).method_26215()
				&& canOwnerDirectlySeeBoundaryParticle(world, owner, pos);
	}

	/**
	 * Casts a ray from the owner's method_33571 point to the center of the particle's block,
	 * excluding the owner, and counts the particle visible only when the hit type is field_1333.
	 */
	private boolean canOwnerDirectlySeeBoundaryParticle(class_3218 world, class_3222 owner, class_2338 particlePos) {
		class_243 target = class_243.method_24953(particlePos);
		class_239 hitResult = world.method_17742(new class_3959(
				owner.method_33571(),
				target,
				class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				owner
		));
		return hitResult.method_17783() == class_239.class_240.field_1333;
	}

	/**
	 * Cancelling gives back no use; the snapshot's base weakness effect is restored in place of
	 * the rollback modifier.
	 */
	private void cancelArea(class_3222 player, AlAreaRollbackState state, AlAreaRollbackState.PlayerData playerData) {
		AlAreaRollbackState.AreaSnapshot area = playerData.area;
		state.method_80();
		playerData.area = null;
		restoreBaseWeakness(player, area);
		ServerMessages.sendActionBar(player, ServerMessages.Key.AL_AREA_REMOVED);
		ReturnByDeathMod.syncAlAreaStatus(player);
	}

	/**
	 * The owner's own record is skipped; in toggleArea it has no area at this point anyway.
	 */
	private boolean overlapsOtherArea(AlAreaRollbackState state, UUID ownerUuid, AlAreaRollbackState.AreaSnapshot candidate) {
		for (AlAreaRollbackState.PlayerData otherPlayerData : state.getPlayers()) {
			if (ownerUuid.equals(otherPlayerData.uuid) || otherPlayerData.area == null) {
				continue;
			}
			if (candidate.overlaps(otherPlayerData.area)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each stored compound carries its position under Pos. Entries outside the current world
	 * height, or covered by a contraption source block, are skipped. Others have their state
	 * written with flag 51, then their block entity passed on, or null when the record has no
	 * matching BlockEntity tag.
	 */
	private void restoreBlocks(class_3218 world, AlAreaRollbackState.AreaSnapshot area, Map<class_2338, class_2680> createContraptionSourceBlocks) {
		WorldSnapshotManager snapshotManager = ReturnByDeathMod.getSnapshotManager();
		for (int i = 0; i < area.blocks.size(); i++) {
			class_2487 blockNbt = area.blocks.method_10602(i);
			class_2338 pos = class_2338.method_10092(blockNbt.method_10537("Pos"));
			if (!isWithinWorldHeight(world, pos)) {
				continue;
			}

			class_2680 state = AlAreaRollbackState.AreaSnapshot.blockStateFromNbt(blockNbt);
			if (snapshotManager.shouldSkipCreateContraptionStaticBlockRestore(createContraptionSourceBlocks, pos)) {
				continue;
			}

			world.method_8652(pos, state, 51);
			class_2487 blockEntityNbt = blockNbt.method_10573("BlockEntity", 10)
					? blockNbt.method_10562("BlockEntity").method_10553()
					: null;
			snapshotManager.restoreCapturedBlockEntity(world, pos, state, blockEntityNbt);
		}
	}

	private void restoreEntities(class_3218 world, AlAreaRollbackState.AreaSnapshot area) {
		// Removes every entity in the box except class_3222 instances, so players inside survive
		// while all other entities are replaced by the saved list.
		for (class_1297 entity : world.method_18023(class_5575.method_31795(class_1297.class), area.getBox(), other -> !(other instanceof class_3222))) {
			entity.method_31472();
		}

		class_2499 entities = area.entities;
		for (int i = 0; i < entities.size(); i++) {
			AlAreaRollbackState.AreaSnapshot.spawnEntity(world, entities.method_10602(i));
		}
	}

	/**
	 * Stress, sanity and the mental breakdown effect are read before loading the saved compound
	 * and put back afterward, so they carry over through the rollback. The saved compound is used
	 * through method_10553 and then sanitized, and it is only loaded when the config allows; the
	 * teleport, motion reset and sync steps run either way.
	 */
	private void restorePlayer(class_3222 player, class_3218 world, AlAreaRollbackState.AreaSnapshot area) {
		closeOpenHandledScreen(player);
		class_2487 playerNbt = area.playerNbt.method_10553();
		sanitizePlayerNbt(playerNbt);
		double preservedStress = ((PlayerStressData) player).returnByDeath$getStress();
		double preservedSanity = ((PlayerStressData) player).returnByDeath$getSanity();
		class_1293 preservedMentalBreakdown = player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT);
		if (ReturnByDeathServerConfig.shouldRestorePlayerDataOnAlAreaRollback()) {
			player.method_5651(playerNbt);
		}
		((PlayerStressData) player).returnByDeath$setStress(preservedStress);
		((PlayerStressData) player).returnByDeath$setSanity(preservedSanity);
		restoreMentalBreakdown(player, preservedMentalBreakdown);
		player.method_5848();
		player.method_14251(world, area.playerX, area.playerY, area.playerZ, area.playerYaw, area.playerPitch);
		player.method_18799(class_243.field_1353);
		player.field_6017 = 0.0F;
		player.method_20803(0);
		resetPlayerDeathVisualState(player);
		// Guards the case where player data was not loaded, or the loaded health was still zero.
		if (player.method_6032() <= 0.0F) {
			player.method_6033(1.0F);
		}
		if (ReturnByDeathServerConfig.shouldApplyWeaknessOnAlAreaRollback()) {
			applyAreaWeakness(player, area);
		} else {
			removeAlAreaWeaknessModifier(player);
		}
		player.field_7512.method_34252();
		player.field_7498.method_34252();
		player.method_14217();
		player.method_7355();
		player.method_5682().method_3760().method_14594(player);
		ReturnByDeathMod.resetDeathVisual(player);
	}

	/**
	 * Always clears the old modifier first, so zero stacks mean no modifier. Three stacks give
	 * -0.06 with operation field_6331.
	 */
	private void applyAreaWeakness(class_3222 player, AlAreaRollbackState.AreaSnapshot area) {
		removeAlAreaWeaknessModifier(player);
		if (area.weaknessStacks <= 0) {
			return;
		}

		class_1324 attackDamage = player.method_5996(class_5134.field_23721);
		if (attackDamage == null) {
			return;
		}

		double reduction = -Math.min(1.0D, area.weaknessStacks * AL_AREA_ATTACK_DAMAGE_REDUCTION_PER_STACK);
		attackDamage.method_26837(new class_1322(
				AL_AREA_WEAKNESS_ATTACK_DAMAGE_MODIFIER_ID,
				AL_AREA_WEAKNESS_ATTACK_DAMAGE_MODIFIER_NAME,
				reduction,
				class_1322.class_1323.field_6331
		));
	}

	/**
	 * Removes both the rollback modifier and any current field_5911 effect, then re-adds the base
	 * effect stored in the snapshot, if any.
	 */
	private void restoreBaseWeakness(class_3222 player, AlAreaRollbackState.AreaSnapshot area) {
		if (area == null) {
			return;
		}

		removeAlAreaWeaknessModifier(player);
		player.method_6016(class_1294.field_5911);
		class_1293 baseWeakness = area.getBaseWeakness();
		if (baseWeakness != null) {
			player.method_6092(new class_1293(baseWeakness));
		}
	}

	private void removeAlAreaWeaknessModifier(class_3222 player) {
		class_1324 attackDamage = player.method_5996(class_5134.field_23721);
		if (attackDamage != null) {
			attackDamage.method_6200(AL_AREA_WEAKNESS_ATTACK_DAMAGE_MODIFIER_ID);
		}
	}

	/**
	 * A breakdown present before the rollback is re-added with its icon hidden; with none, any
	 * breakdown the loaded data brought back is cleared.
	 */
	private void restoreMentalBreakdown(class_3222 player, class_1293 preservedMentalBreakdown) {
		if (preservedMentalBreakdown == null) {
			ReturnByDeathMod.clearMentalBreakdown(player);
			return;
		}

		player.method_6092(ReturnByDeathMod.copyWithHiddenMentalBreakdownIcon(preservedMentalBreakdown));
	}

	/**
	 * Keeps the loaded player from arriving in a dying state: health of 0 or less becomes 1, while
	 * a missing Health tag is left alone.
	 */
	private void sanitizePlayerNbt(class_2487 nbt) {
		nbt.method_10575("DeathTime", (short) 0);
		nbt.method_10575("HurtTime", (short) 0);
		if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
			nbt.method_10548("Health", 1.0F);
		}
	}

	/**
	 * Runs during death handling, before the queued rollback: health is set to at least 1 and the
	 * player is synced at once.
	 */
	private void stabilizePlayerAfterCancelledDeath(class_3222 player) {
		player.method_6033(Math.max(1.0F, player.method_6063()));
		resetPlayerDeathVisualState(player);
		player.method_20803(0);
		player.field_6017 = 0.0F;
		player.method_18799(class_243.field_1353);
		player.field_6037 = true;
		player.method_6012();
		player.method_14217();
		MinecraftServer server = player.method_5682();
		if (server != null) {
			server.method_3760().method_14594(player);
		}
		ReturnByDeathMod.resetDeathVisual(player);
	}

	private void resetPlayerDeathVisualState(class_3222 player) {
		player.field_6213 = 0;
		player.field_6235 = 0;
		player.field_6008 = 0;
		player.method_18380(class_4050.field_18076);
	}

	/**
	 * The bottom bound is inclusive and the top bound exclusive.
	 */
	private boolean isWithinWorldHeight(class_3218 world, class_2338 pos) {
		return pos.method_10264() >= world.method_31607() && pos.method_10264() < world.method_31600();
	}

	/**
	 * Only closes when the current handler differs from field_7498, so the player's own inventory
	 * handler is left as is.
	 */
	private void closeOpenHandledScreen(class_3222 player) {
		if (player.field_7512 != player.field_7498) {
			player.method_7346();
		}
	}

	/**
	 * Throws IllegalStateException when the player has no server.
	 */
	private AlAreaRollbackState getState(class_3222 player) {
		MinecraftServer server = player.method_5682();
		if (server == null) {
			throw new IllegalStateException("Cannot access Al area rollback state without a server");
		}

		return getState(server);
	}

	/**
	 * Looked up on every call from method_30002's persistent state manager, and created empty
	 * under ID when none is stored yet.
	 */
	private AlAreaRollbackState getState(MinecraftServer server) {
		class_26 persistentStateManager = server.method_30002().method_17983();
		return persistentStateManager.method_17924(
				AlAreaRollbackState::fromNbt,
				AlAreaRollbackState::new,
				AlAreaRollbackState.ID
		);
	}

	/**
	 * Stores only the UUID; the player is looked up again when the queue is drained.
	 */
	private record PendingAreaRollback(UUID playerUuid) {
	}

	public record AlAreaStatus(boolean active, int uses, boolean permanentUnlocked) {
	}
}
