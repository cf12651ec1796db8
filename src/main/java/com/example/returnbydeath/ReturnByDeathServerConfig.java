/*
 * Holds the server-side Return by Death settings in one static ConfigData that the getters read
 * and that reload() replaces. Until reload() runs, the built-in field defaults are in effect. If
 * no config file exists, loading parses the bundled template, or falls back to the built-in
 * defaults, and writes the template out. If the file exists, it is parsed and any null sections
 * are refilled with defaults. If the existing file cannot be read or parsed, a warning is logged
 * and the bundled defaults are used, and the file is left as it is. Delay getters turn second
 * values into ticks or milliseconds, with a floor of one second and with max kept at least min.
 */
package com.example.returnbydeath;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReturnByDeathServerConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReturnByDeathServerConfig.class);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The file sits in a return-by-death folder inside the loader's config directory.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance()
		.getConfigDir()
		.resolve("return-by-death")
		.resolve("server.json");
	private static final String DEFAULT_CONFIG_RESOURCE = "/return-by-death/default_configs/server.json";
	/**
	 * Built-in defaults, so the getters work before the first reload().
	 */
	private static ConfigData config = createDefaultConfig();

	private ReturnByDeathServerConfig() {
	}

	/**
	 * Replaces the whole settings object in one assignment, so each getter sees either the old
	 * settings or the new ones.
	 */
	public static void reload() {
		config = loadConfig();
	}

	public static boolean shouldRestoreWorldOnDeathRollback() {
		return config.deathRollback.restoreWorld;
	}

	/**
	 * Blocks are restored only when world restore is also on, so turning off restore_world
	 * disables blocks and entities whatever their own flags say; the Al area getters follow the
	 * same rule.
	 */
	public static boolean shouldRestoreBlocksOnDeathRollback() {
		return shouldRestoreWorldOnDeathRollback() && config.deathRollback.restoreBlocks;
	}

	public static boolean shouldRestoreEntitiesOnDeathRollback() {
		return shouldRestoreWorldOnDeathRollback() && config.deathRollback.restoreEntities;
	}

	public static boolean shouldRestorePlayerDataOnDeathRollback() {
		return config.deathRollback.restorePlayerData;
	}

	public static boolean shouldApplyDeathRollbackNausea() {
		return config.deathRollback.applyNausea;
	}

	public static boolean shouldApplyFrequentDeathRollbackMaxHealthPenalty() {
		return config.deathRollback.applyFrequentMaxHealthPenalty;
	}

	public static boolean shouldRestoreWorldOnAlAreaRollback() {
		return config.alAreaRollback.restoreWorld;
	}

	public static boolean shouldRestoreBlocksOnAlAreaRollback() {
		return shouldRestoreWorldOnAlAreaRollback() && config.alAreaRollback.restoreBlocks;
	}

	public static boolean shouldRestoreEntitiesOnAlAreaRollback() {
		return shouldRestoreWorldOnAlAreaRollback() && config.alAreaRollback.restoreEntities;
	}

	public static boolean shouldApplyWeaknessOnAlAreaRollback() {
		return config.alAreaRollback.applyWeakness;
	}

	public static boolean shouldRestorePlayerDataOnAlAreaRollback() {
		return config.alAreaRollback.restorePlayerData;
	}

	/**
	 * Returns the delay window in ticks; min 10 and max 20 seconds give 200 and 400 ticks.
	 */
	public static SnapshotDelayTicks singleplayerBedWorldSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.singleplayerBedWorldSaveMinSeconds,
			config.snapshotCountdown.singleplayerBedWorldSaveMaxSeconds
		);
	}

	public static SnapshotDelayTicks multiplayerSleepWorldSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.multiplayerSleepWorldSaveMinSeconds,
			config.snapshotCountdown.multiplayerSleepWorldSaveMaxSeconds
		);
	}

	public static SnapshotDelayTicks multiplayerBedPlayerSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.multiplayerBedPlayerSaveMinSeconds,
			config.snapshotCountdown.multiplayerBedPlayerSaveMaxSeconds
		);
	}

	public static SnapshotDelayTicks serverBedPlayerSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.serverBedPlayerSaveMinSeconds,
			config.snapshotCountdown.serverBedPlayerSaveMaxSeconds
		);
	}

	public static SnapshotDelayTicks postRollbackAutoSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.postRollbackAutoSaveMinSeconds,
			config.snapshotCountdown.postRollbackAutoSaveMaxSeconds
		);
	}

	public static SnapshotDelayTicks serverPostRollbackAutoSaveDelayTicks() {
		return delayTicks(
			config.snapshotCountdown.serverPostRollbackAutoSaveMinSeconds,
			config.snapshotCountdown.serverPostRollbackAutoSaveMaxSeconds
		);
	}

	/**
	 * Uses milliseconds instead of ticks; the defaults of 14 and 30 minutes give 840000 and
	 * 1800000 ms.
	 */
	public static DelayMillis subaruModeServerRotationDelayMillis() {
		return delayMillis(config.subaruMode.serverRotationMinSeconds, config.subaruMode.serverRotationMaxSeconds);
	}

	private static ConfigData loadConfig() {
		// A missing file is created from the template, and the same defaults are returned in
		// memory even if writing fails.
		if (!Files.isRegularFile(CONFIG_PATH)) {
			ConfigData data = loadDefaultConfig();
			writeDefaultConfig(data);
			return data;
		}

		try {
			// Sections missing from the JSON keep the field initializers of ConfigData, because
			// Gson uses its no-argument constructor.
			ConfigData data = GSON.fromJson(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8), ConfigData.class);
			// A null result falls through to the bundled defaults, as a read or parse error does.
			if (data != null) {
				return normalize(data);
			}
		} catch (IOException | JsonParseException exception) {
			LOGGER.warn("Failed to load server config {}", CONFIG_PATH, exception);
		}

		return loadDefaultConfig();
	}

	private static void writeDefaultConfig(ConfigData data) {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			String template = readDefaultConfigTemplate();
			// Writes the template text as it is, so its layout stays in the file; the defaults are
			// serialized only when no template resource can be read.
			Files.writeString(CONFIG_PATH, template != null ? template : GSON.toJson(data), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.warn("Failed to create default server config {}", CONFIG_PATH, exception);
		}
	}

	/**
	 * If the bundled template is absent or does not parse, the built-in defaults are used.
	 */
	private static ConfigData loadDefaultConfig() {
		String template = readDefaultConfigTemplate();
		if (template != null) {
			try {
				ConfigData data = GSON.fromJson(template, ConfigData.class);
				if (data != null) {
					return normalize(data);
				}
			} catch (JsonParseException exception) {
				LOGGER.warn("Failed to parse bundled server config {}", DEFAULT_CONFIG_RESOURCE, exception);
			}
		}

		return createDefaultConfig();
	}

	/**
	 * Returns null, not an exception, when the resource is missing or unreadable; every caller
	 * checks for null.
	 */
	private static String readDefaultConfigTemplate() {
		try (var inputStream = ReturnByDeathServerConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
			if (inputStream == null) {
				return null;
			}

			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.warn("Failed to read bundled server config {}", DEFAULT_CONFIG_RESOURCE, exception);
			return null;
		}
	}

	/**
	 * Refills any section set to null in the JSON, so the getters can dereference sections without
	 * null checks.
	 */
	private static ConfigData normalize(ConfigData data) {
		if (data.deathRollback == null) {
			data.deathRollback = new DeathRollbackConfig();
		}

		if (data.alAreaRollback == null) {
			data.alAreaRollback = new AlAreaRollbackConfig();
		}

		if (data.snapshotCountdown == null) {
			data.snapshotCountdown = new SnapshotCountdownConfig();
		}

		if (data.subaruMode == null) {
			data.subaruMode = new SubaruModeConfig();
		}

		return data;
	}

	private static ConfigData createDefaultConfig() {
		ConfigData data = new ConfigData();
		data.deathRollback = new DeathRollbackConfig();
		data.alAreaRollback = new AlAreaRollbackConfig();
		data.snapshotCountdown = new SnapshotCountdownConfig();
		data.subaruMode = new SubaruModeConfig();
		return data;
	}

	/**
	 * Values of zero or below become 1 second (20 ticks); values above Long.MAX_VALUE / 20 give
	 * Long.MAX_VALUE instead of overflowing.
	 */
	private static long secondsToTicks(long seconds) {
		long sanitizedSeconds = Math.max(1L, seconds);
		if (sanitizedSeconds > Long.MAX_VALUE / 20L) {
			return Long.MAX_VALUE;
		}

		return sanitizedSeconds * 20L;
	}

	private static SnapshotDelayTicks delayTicks(long minSeconds, long maxSeconds) {
		long minTicks = secondsToTicks(minSeconds);
		long maxTicks = secondsToTicks(maxSeconds);
		// If max is smaller than min, max is raised to min: min 10 and max 5 seconds give 200 and
		// 200 ticks.
		if (maxTicks < minTicks) {
			maxTicks = minTicks;
		}

		return new SnapshotDelayTicks(minTicks, maxTicks);
	}

	/**
	 * Same rules as secondsToTicks but with 1000 per second; 0 gives 1000 ms.
	 */
	private static long secondsToMillis(long seconds) {
		long sanitizedSeconds = Math.max(1L, seconds);
		if (sanitizedSeconds > Long.MAX_VALUE / 1000L) {
			return Long.MAX_VALUE;
		}

		return sanitizedSeconds * 1000L;
	}

	private static DelayMillis delayMillis(long minSeconds, long maxSeconds) {
		long minMillis = secondsToMillis(minSeconds);
		long maxMillis = secondsToMillis(maxSeconds);
		if (maxMillis < minMillis) {
			maxMillis = minMillis;
		}

		return new DelayMillis(minMillis, maxMillis);
	}

	public record SnapshotDelayTicks(long minTicks, long maxTicks) {
	}

	public record DelayMillis(long minMillis, long maxMillis) {
	}

	/**
	 * Each section has its own JSON key via SerializedName, and section objects are created in the
	 * initializers for fields missing from the JSON.
	 */
	private static final class ConfigData {
		@SerializedName("death_rollback")
		private DeathRollbackConfig deathRollback = new DeathRollbackConfig();

		@SerializedName("al_area_rollback")
		private AlAreaRollbackConfig alAreaRollback = new AlAreaRollbackConfig();

		@SerializedName("snapshot_countdown")
		private SnapshotCountdownConfig snapshotCountdown = new SnapshotCountdownConfig();

		@SerializedName("subaru_mode")
		private SubaruModeConfig subaruMode = new SubaruModeConfig();
	}

	private static final class DeathRollbackConfig {
		@SerializedName("restore_world")
		private boolean restoreWorld = true;

		@SerializedName("restore_blocks")
		private boolean restoreBlocks = true;

		@SerializedName("restore_entities")
		private boolean restoreEntities = true;

		@SerializedName("restore_player_data")
		private boolean restorePlayerData = true;

		@SerializedName("apply_nausea")
		private boolean applyNausea = true;

		@SerializedName("apply_frequent_max_health_penalty")
		private boolean applyFrequentMaxHealthPenalty = true;
	}

	private static final class AlAreaRollbackConfig {
		@SerializedName("restore_world")
		private boolean restoreWorld = true;

		@SerializedName("restore_blocks")
		private boolean restoreBlocks = true;

		@SerializedName("restore_entities")
		private boolean restoreEntities = true;

		@SerializedName("apply_weakness")
		private boolean applyWeakness = true;

		@SerializedName("restore_player_data")
		private boolean restorePlayerData = true;
	}

	private static final class SnapshotCountdownConfig {
		@SerializedName("singleplayer_bed_world_save_min_seconds")
		private long singleplayerBedWorldSaveMinSeconds = 10L;

		@SerializedName("singleplayer_bed_world_save_max_seconds")
		private long singleplayerBedWorldSaveMaxSeconds = 20L;

		@SerializedName("multiplayer_sleep_world_save_min_seconds")
		private long multiplayerSleepWorldSaveMinSeconds = 10L;

		@SerializedName("multiplayer_sleep_world_save_max_seconds")
		private long multiplayerSleepWorldSaveMaxSeconds = 15L;

		@SerializedName("multiplayer_bed_player_save_min_seconds")
		private long multiplayerBedPlayerSaveMinSeconds = 5L;

		@SerializedName("multiplayer_bed_player_save_max_seconds")
		private long multiplayerBedPlayerSaveMaxSeconds = 10L;

		@SerializedName("server_bed_player_save_min_seconds")
		private long serverBedPlayerSaveMinSeconds = 5L;

		@SerializedName("server_bed_player_save_max_seconds")
		private long serverBedPlayerSaveMaxSeconds = 10L;

		/**
		 * The shorter post_rollback_auto_save keys are also accepted for these two values.
		 */
		@SerializedName(value = "singleplayer_and_multiplayer_post_rollback_auto_save_min_seconds", alternate = "post_rollback_auto_save_min_seconds")
		private long postRollbackAutoSaveMinSeconds = 30L;

		@SerializedName(value = "singleplayer_and_multiplayer_post_rollback_auto_save_max_seconds", alternate = "post_rollback_auto_save_max_seconds")
		private long postRollbackAutoSaveMaxSeconds = 60L;

		@SerializedName("server_post_rollback_auto_save_min_seconds")
		private long serverPostRollbackAutoSaveMinSeconds = 15L;

		@SerializedName("server_post_rollback_auto_save_max_seconds")
		private long serverPostRollbackAutoSaveMaxSeconds = 30L;
	}

	private static final class SubaruModeConfig {
		@SerializedName("server_rotation_min_seconds")
		private long serverRotationMinSeconds = 14L * 60L;

		@SerializedName("server_rotation_max_seconds")
		private long serverRotationMaxSeconds = 30L * 60L;
	}
}
