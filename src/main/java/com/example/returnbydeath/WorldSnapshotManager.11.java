package com.example.returnbydeath;

import com.example.returnbydeath.mixin.ServerStatHandlerAccessor;
import com.mojang.logging.LogUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Each slot stores its data under its own directory name.
	 */
	public enum SnapshotSlot {
		BASE("snapshot_0"),
		LATEST("snapshot_1");

		private final String directory;

		SnapshotSlot(String directory) {
			this.directory = directory;
		}

		public String getDirectory() {
			return this.directory;
		}
	}

	private static class SnapshotPoint {
		String dimension = "minecraft:overworld";
		double x;
		double y;
		double z;
		float yaw;
		float pitch;
		long capturedAt;

		/**
		 * capturedAt is left at 0. The dimension is replaced with the player's current world id.
		 */
		static SnapshotPoint of(class_3222 player) {
			SnapshotPoint point = new SnapshotPoint();
			class_243 pos = player.method_19538();
			point.dimension = player.method_37908().method_27983().method_29177().toString();
			point.x = pos.field_1352;
			point.y = pos.field_1351;
			point.z = pos.field_1350;
			point.yaw = player.method_36454();
			point.pitch = player.method_36455();
			return point;
		}

		SnapshotPoint copy() {
			SnapshotPoint point = new SnapshotPoint();
			point.dimension = this.dimension;
			point.x = this.x;
			point.y = this.y;
			point.z = this.z;
			point.yaw = this.yaw;
			point.pitch = this.pitch;
			point.capturedAt = this.capturedAt;
			return point;
		}
	}

	private static class ForcedSpawnTarget {
		final class_5321<class_1937> dimension;
		final class_243 position;
		final float yaw;
		final float pitch;
		final int chunkX;
		final int chunkZ;

		private ForcedSpawnTarget(class_5321<class_1937> dimension, class_243 position, float yaw, float pitch, class_1923 chunkPos) {
			this.dimension = dimension;
			this.position = position;
			this.yaw = yaw;
			this.pitch = pitch;
			this.chunkX = chunkPos.field_9181;
			this.chunkZ = chunkPos.field_9180;
		}

		/**
		 * The chunk comes from the block position that contains the stored coordinates. For
		 * example, x = -0.5 gives block x -1, which is in chunk x -1, not chunk 0.
		 */
		static ForcedSpawnTarget from(PlayerSnapshot playerSnapshot) {
			return new ForcedSpawnTarget(playerSnapshot.dimension, new class_243(playerSnapshot.point.x, playerSnapshot.point.y, playerSnapshot.point.z), playerSnapshot.point.yaw, playerSnapshot.point.pitch, new class_1923(class_2338.method_49637(playerSnapshot.point.x, playerSnapshot.point.y, playerSnapshot.point.z)));
		}

		/**
		 * capturedAt stays 0 because this target does not keep a capture time.
		 */
		SnapshotPoint toSnapshotPoint() {
			SnapshotPoint point = new SnapshotPoint();
			point.dimension = dimensionId(this.dimension);
			point.x = this.position.field_1352;
			point.y = this.position.field_1351;
			point.z = this.position.field_1350;
			point.yaw = this.yaw;
			point.pitch = this.pitch;
			return point;
		}
	}

	private static class PendingWorldSnapshotSave {
		final UUID playerUuid;
		final WorldContext context;
		long dueTick;

		private PendingWorldSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
			this.playerUuid = playerUuid;
			this.context = context;
			this.dueTick = dueTick;
		}
	}

	private static class PendingPlayerSnapshotSave {
		final UUID playerUuid;
		final WorldContext context;
		long dueTick;

		private PendingPlayerSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
			this.playerUuid = playerUuid;
			this.context = context;
			this.dueTick = dueTick;
		}
	}

	private static class ChainedDeathRollbackPenalty {
		int stacks;
		long expiresAtTick;

		private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
			this.stacks = stacks;
			this.expiresAtTick = expiresAtTick;
		}
	}

	private static class PendingEntityStabilization {
		final class_5321<class_1937> dimension;
		final UUID entityUuid;
		final class_243 originalVelocity;
		final boolean originalNoGravity;
		int remainingTicks;

		private PendingEntityStabilization(class_5321<class_1937> dimension, UUID entityUuid, class_243 originalVelocity, boolean originalNoGravity, int remainingTicks) {
			this.dimension = dimension;
			this.entityUuid = entityUuid;
			this.originalVelocity = originalVelocity;
			this.originalNoGravity = originalNoGravity;
			this.remainingTicks = remainingTicks;
		}
	}

	private static class PendingCreateContraptionCleanup {
		final class_5321<class_1937> dimension;
		final Map<UUID, class_1923> entityChunks;
		final List<class_238> boxes;
		int remainingTicks;

		/**
		 * Both collections are copied, so later changes to the caller's map or list do not change
		 * this pending cleanup.
		 */
		private PendingCreateContraptionCleanup(class_5321<class_1937> dimension, Map<UUID, class_1923> entityChunks, List<class_238> boxes, int remainingTicks) {
			this.dimension = dimension;
			this.entityChunks = new LinkedHashMap<>(entityChunks);
			this.boxes = new ArrayList<>(boxes);
			this.remainingTicks = remainingTicks;
		}
	}

	private static class PendingStoppedCreateContraptionStabilization {
		final class_5321<class_1937> dimension;
		final class_2338 pos;
		int remainingTicks;

		private PendingStoppedCreateContraptionStabilization(class_5321<class_1937> dimension, class_2338 pos, int remainingTicks) {
			this.dimension = dimension;
			this.pos = pos;
			this.remainingTicks = remainingTicks;
		}
	}

	private static class PendingPlayerRollbackStabilization {
		final class_5321<class_1937> dimension;
		final UUID playerUuid;
		final SnapshotPoint point;
		int remainingTicks;

		private PendingPlayerRollbackStabilization(class_5321<class_1937> dimension, UUID playerUuid, SnapshotPoint point, int remainingTicks) {
			this.dimension = dimension;
			this.playerUuid = playerUuid;
			this.point = point;
			this.remainingTicks = remainingTicks;
		}
	}

	private static class RollbackEntityFreeze {
		final class_5321<class_1937> dimension;
		double x;
		double y;
		double z;
		long expiresAtTick;

		private RollbackEntityFreeze(class_5321<class_1937> dimension, double x, double y, double z, long expiresAtTick) {
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
			this.expiresAtTick = expiresAtTick;
		}

		/**
		 * Squared, so callers compare against a squared radius and avoid a square root. For
		 * example, an offset of (3, 4, 0) gives 25, which is within a radius of 5.
		 */
		private double squaredDistanceTo(double px, double py, double pz) {
			double dx = px - this.x;
			double dy = py - this.y;
			double dz = pz - this.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}

	private static class PersistentStateReference {
		final class_5321<class_1937> dimension;
		final String id;

		private PersistentStateReference(class_5321<class_1937> dimension, String id) {
			this.dimension = dimension;
			this.id = id;
		}
	}

	private static class PersistentStateLocation {
		final class_3218 world;
		final class_26 manager;
		final String id;

		private PersistentStateLocation(class_3218 world, class_26 manager, String id) {
			this.world = world;
			this.manager = manager;
			this.id = id;
		}
	}

	private static class PlayerSnapshot {
		final UUID uuid;
		final class_5321<class_1937> dimension;
		final SnapshotPoint point;
		final class_2487 nbt;
		final String advancementsJson;
		final String statsJson;

		private PlayerSnapshot(UUID uuid, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 nbt) {
			this(uuid, dimension, point, nbt, null, null);
		}

		private PlayerSnapshot(UUID uuid, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 nbt, String advancementsJson, String statsJson) {
			this.uuid = uuid;
			this.dimension = dimension;
			this.point = point;
			this.nbt = nbt;
			this.advancementsJson = advancementsJson;
			this.statsJson = statsJson;
		}

		/**
		 * Position, rotation and dimension come from the live player. capturedAt stays 0 because
		 * SnapshotPoint.of never sets it.
		 */
		static PlayerSnapshot capture(class_3222 player) {
			return new PlayerSnapshot(player.method_5667(), player.method_51469().method_27983(), SnapshotPoint.of(player), player.method_5647(new class_2487()).method_10553(), captureAdvancementsJson(player), captureStatsJson(player));
		}

		/**
		 * Returns null when there is no server, no file or any failure. A failed capture then
		 * never aborts the whole player snapshot. The JSON is read from the advancements file on
		 * disk, named by the player's UUID.
		 */
		private static String captureAdvancementsJson(class_3222 player) {
			MinecraftServer server = player.method_5682();
			if (server == null) {
				return null;
			}
			try {
				player.method_14236().method_12890();
				Path file = server.method_27050(class_5218.field_24180).resolve(player.method_5667() + ".json");
				return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
			} catch (Exception exception) {
				LOGGER.warn("Failed to capture advancements for {}", player.method_7334().getName(), exception);
				return null;
			}
		}

		/**
		 * Any failure is logged and turned into null, so it cannot stop the snapshot.
		 */
		private static String captureStatsJson(class_3222 player) {
			try {
				return ((ServerStatHandlerAccessor) player.method_14248()).rollbackResurgence$asString();
			} catch (Exception exception) {
				LOGGER.warn("Failed to capture statistics for {}", player.method_7334().getName(), exception);
				return null;
			}
		}

		/**
		 * The point is duplicated so changes to this copy's point do not reach the original. The
		 * JSON strings are immutable and are shared.
		 */
		PlayerSnapshot copy() {
			return new PlayerSnapshot(this.uuid, this.dimension, this.point.copy(), this.nbt.method_10553(), this.advancementsJson, this.statsJson);
		}

		class_2487 toNbt() {
			class_2487 compound = new class_2487();
			compound.method_25927("Uuid", this.uuid);
			compound.method_10582("Dimension", dimensionId(this.dimension));
			compound.method_10566("Point", writeSnapshotPoint(this.point));
			compound.method_10566("Player", this.nbt.method_10553());
			// Null JSON is left out entirely. fromNbt only reads these keys when they are string
			// tags, so absent values come back as null.
			if (this.advancementsJson != null) {
				compound.method_10582("Advancements", this.advancementsJson);
			}
			if (this.statsJson != null) {
				compound.method_10582("Stats", this.statsJson);
			}
			return compound;
		}

		static PlayerSnapshot fromNbt(class_2487 nbt) {
			SnapshotPoint point = readSnapshotPoint(nbt.method_10562("Point"));
			String advancementsJson = nbt.method_10573("Advancements", 8) ? nbt.method_10558("Advancements") : null;
			String statsJson = nbt.method_10573("Stats", 8) ? nbt.method_10558("Stats") : null;
			return new PlayerSnapshot(nbt.method_25926("Uuid"), worldKey(nbt.method_10558("Dimension")), point, nbt.method_10562("Player").method_10553(), advancementsJson, statsJson);
		}
	}

	private static class RuntimeSnapshot {
		final SnapshotSlot slot;
		final long capturedAt;
		final class_5321<class_1937> dimension;
		final SnapshotPoint point;
		final class_2487 playerNbt;
		final Map<UUID, PlayerSnapshot> players;
		final Map<class_5321<class_1937>, DimensionSnapshot> dimensions;
		ServerStateSnapshot serverState;
		boolean restoring;
		boolean dirty;

		/**
		 * players must exist before putPlayerSnapshot runs. The LinkedHashMap keeps insertion
		 * order for saving. capturedAt is wall-clock milliseconds, not a game tick.
		 */
		private RuntimeSnapshot(SnapshotSlot slot, class_3222 player) {
			this.slot = slot;
			this.capturedAt = System.currentTimeMillis();
			this.dimension = player.method_51469().method_27983();
			this.point = SnapshotPoint.of(player);
			this.playerNbt = player.method_5647(new class_2487()).method_10553();
			this.players = new LinkedHashMap<>();
			this.putPlayerSnapshot(player);
			this.dimensions = new HashMap<>();
			this.dirty = false;
		}

		/**
		 * The given maps are kept as they are, not copied, and become this snapshot's own state.
		 */
		private RuntimeSnapshot(SnapshotSlot slot, long capturedAt, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 playerNbt, Map<UUID, PlayerSnapshot> players, Map<class_5321<class_1937>, DimensionSnapshot> dimensions) {
			this.slot = slot;
			this.capturedAt = capturedAt;
			this.dimension = dimension;
			this.point = point;
			this.playerNbt = playerNbt;
			this.players = players;
			this.dimensions = dimensions;
			this.dirty = false;
		}

		static RuntimeSnapshot capture(class_3222 player, SnapshotSlot slot, RuntimeSnapshot inheritedSnapshot) {
			// The triggering player is captured fresh here, then replaced by the inherited copy if
			// that snapshot already held one. The loop over online players below captures everyone
			// online again, so inherited entries last only for players who are offline.
			RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, player);
			// Inheriting keeps players who are offline now, so they still have a state to roll
			// back to. Each entry is copied through PlayerSnapshot.copy, which gives it its own
			// SnapshotPoint, so later edits do not reach the older snapshot.
			if (inheritedSnapshot != null) {
				snapshot.inheritPlayerSnapshots(inheritedSnapshot);
			}
			MinecraftServer server = player.method_5682();
			if (server != null) {
				for (class_3222 serverPlayer : server.method_3760().method_14571()) {
					snapshot.putPlayerSnapshot(serverPlayer);
				}
				for (class_3218 serverWorld : server.method_3738()) {
					snapshot.getOrCreateDimension(serverWorld).captureWorldState(serverWorld);
				}
				snapshot.serverState = ServerStateSnapshot.capture(server);
			}
			// Block entities and entities are captured only near each online player, using the
			// player's chunk with 8 and a 128.0 entity range. Anything farther away is absent from
			// this snapshot. Without a server, only the capturing player's surroundings are taken.
			if (server != null) {
				for (class_3222 serverPlayer : server.method_3760().method_14571()) {
					class_3218 world = serverPlayer.method_51469();
					DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
					dimensionSnapshot.captureBlockEntities(world, new class_1923(serverPlayer.method_24515()), 8);
					dimensionSnapshot.captureEntities(world, serverPlayer, 128.0D);
				}
			} else {
				class_3218 world = player.method_51469();
				DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
				dimensionSnapshot.captureBlockEntities(world, new class_1923(player.method_24515()), 8);
				dimensionSnapshot.captureEntities(world, player, 128.0D);
			}
			return snapshot;
		}

		private void inheritPlayerSnapshots(RuntimeSnapshot inheritedSnapshot) {
			for (PlayerSnapshot playerSnapshot : inheritedSnapshot.players.values()) {
				this.players.put(playerSnapshot.uuid, playerSnapshot.copy());
			}
		}

		private void putPlayerSnapshot(class_3222 player) {
			this.players.put(player.method_5667(), PlayerSnapshot.capture(player));
		}

		void recordPlayer(class_3222 player) {
			this.putPlayerSnapshot(player);
			this.dirty = true;
		}

		/**
		 * Returns true only when a new entry was added. An existing entry is never overwritten
		 * here.
		 */
		boolean recordPlayerIfAbsent(class_3222 player) {
			if (this.players.containsKey(player.method_5667())) {
				return false;
			}
			this.putPlayerSnapshot(player);
			this.dirty = true;
			return true;
		}

		PlayerSnapshot getPlayerSnapshot(class_3222 player) {
			PlayerSnapshot playerSnapshot = this.players.get(player.method_5667());
			if (playerSnapshot != null) {
				return playerSnapshot;
			}
			// A snapshot with no player entries has only the single top-level player state, so
			// that state is handed to whoever asks. It shares this snapshot's point object. Once
			// any entry exists, a player who is not listed gets null.
			if (this.players.isEmpty()) {
				return new PlayerSnapshot(player.method_5667(), this.dimension, this.point, this.playerNbt.method_10553());
			}
			return null;
		}

		/**
		 * The snapshot is marked dirty only when the dimension reports that something new was
		 * recorded.
		 */
		void recordBlockBeforeChange(class_3218 world, class_2338 pos) {
			if (this.getOrCreateDimension(world).recordBlockBeforeChange(world, pos)) {
				this.dirty = true;
			}
		}

		void recordBlocksBeforeChange(class_3218 world, Iterable<class_2338> positions) {
			DimensionSnapshot dimensionSnapshot = this.getOrCreateDimension(world);
			boolean changed = false;
			for (class_2338 pos : positions) {
				// The |= operator is deliberate. A short-circuit || would skip recording every
				// position after the first change.
				changed |= dimensionSnapshot.recordBlockBeforeChange(world, pos);
			}
			if (changed) {
				this.dirty = true;
			}
		}

		void recordBlockEntityBeforeNbtChange(class_3218 world, class_2586 blockEntity) {
			if (this.getOrCreateDimension(world).recordBlockEntityBeforeNbtChange(blockEntity)) {
				this.dirty = true;
			}
		}

		void recordEntityBeforeNbtChange(class_3218 world, class_1297 entity) {
			if (this.getOrCreateDimension(world).recordEntityBeforeNbtChange(entity)) {
				this.dirty = true;
			}
		}

		void recordEntitySpawned(class_3218 world, class_1297 entity) {
			if (this.getOrCreateDimension(world).recordEntitySpawned(entity)) {
				this.dirty = true;
			}
		}

		void recordPersistentStateBeforeChange(class_3218 world, class_26 manager, String id, class_18 state) {
			if (this.getOrCreateDimension(world).recordPersistentStateBeforeChange(manager, id, state)) {
				this.dirty = true;
			}
		}

		void clearChangeLog() {
			for (DimensionSnapshot dimensionSnapshot : this.dimensions.values()) {
				dimensionSnapshot.changedBlocks.clear();
				dimensionSnapshot.changedBlockEntities.clear();
				dimensionSnapshot.changedEntities.clear();
				dimensionSnapshot.spawnedEntities.clear();
				dimensionSnapshot.changedPersistentStates.clear();
			}
			// Marked dirty even when nothing was cleared, so the emptied change log is still
			// written out.
			this.dirty = true;
		}

		class_2487 toNbt() {
			class_2487 nbt = new class_2487();
			// Keep this in step with fromNbt. Players and dimensions go out as lists, and
			// ServerState is written only when it was captured.
			nbt.method_10569("Version", 3);
			nbt.method_10582("Slot", this.slot.name());
			nbt.method_10544("CapturedAt", this.capturedAt);
			nbt.method_10582("Dimension", dimensionId(this.dimension));
			nbt.method_10566("Point", writeSnapshotPoint(this.point));
			nbt.method_10566("Player", this.playerNbt.method_10553());
			class_2499 playersNbt = new class_2499();
			for (PlayerSnapshot playerSnapshot : this.players.values()) {
				playersNbt.add(playerSnapshot.toNbt());
			}
			nbt.method_10566("Players", playersNbt);
			class_2499 dimensionsNbt = new class_2499();
			for (DimensionSnapshot dimensionSnapshot : this.dimensions.values()) {
				dimensionsNbt.add(dimensionSnapshot.toNbt());
			}
			nbt.method_10566("Dimensions", dimensionsNbt);
			if (this.serverState != null) {
				nbt.method_10566("ServerState", this.serverState.toNbt());
			}
			return nbt;
		}

		/**
		 * Tag type 8 is an NBT string and 10 is a compound. An unknown slot name makes valueOf
		 * throw IllegalArgumentException, which falls back to the caller's slot. The Version value
		 * is written but never read here.
		 */
		static RuntimeSnapshot fromNbt(class_2487 nbt, SnapshotSlot fallbackSlot) {
			SnapshotSlot slot = fallbackSlot;
			try {
				if (nbt.method_10573("Slot", 8)) {
					slot = SnapshotSlot.valueOf(nbt.method_10558("Slot"));
				}
			} catch (IllegalArgumentException ignored) {
				slot = fallbackSlot;
			}
			Map<class_5321<class_1937>, DimensionSnapshot> dimensions = new HashMap<>();
			// If a dimension or player appears twice in the list, the later entry replaces the
			// earlier one.
			class_2499 dimensionsNbt = nbt.method_10554("Dimensions", 10);
			for (int i = 0; i < dimensionsNbt.size(); i++) {
				DimensionSnapshot dimensionSnapshot = DimensionSnapshot.fromNbt(dimensionsNbt.method_10602(i));
				dimensions.put(dimensionSnapshot.dimension, dimensionSnapshot);
			}
			Map<UUID, PlayerSnapshot> players = new LinkedHashMap<>();
			class_2499 playersNbt = nbt.method_10554("Players", 10);
			for (int i = 0; i < playersNbt.size(); i++) {
				PlayerSnapshot playerSnapshot = PlayerSnapshot.fromNbt(playersNbt.method_10602(i));
				players.put(playerSnapshot.uuid, playerSnapshot);
			}
			RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, nbt.method_10537("CapturedAt"), worldKey(nbt.method_10558("Dimension")), readSnapshotPoint(nbt.method_10562("Point")), nbt.method_10562("Player").method_10553(), players, dimensions);
			if (nbt.method_10573("ServerState", 10)) {
				snapshot.serverState = ServerStateSnapshot.fromNbt(nbt.method_10562("ServerState"));
			}
			return snapshot;
		}

		private DimensionSnapshot getOrCreateDimension(class_3218 world) {
			// A dimension entry is created the first time any capture or record touches that
			// world.
			return this.dimensions.computeIfAbsent(world.method_27983(), DimensionSnapshot::new);
		}
	}
}
