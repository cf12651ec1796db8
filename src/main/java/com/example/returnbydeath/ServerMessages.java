/*
 * Builds translatable text for this mod's messages and sends it to one player, either in chat or
 * in the action bar. The overlay flag passed to method_7353 is what tells the two apart. Each Key
 * constant stores its full translation key, and the arguments go into the text unchanged.
 */
package com.example.returnbydeath;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ServerMessages {
	/**
	 * Every translation key starts with this prefix.
	 */
	private static final String PREFIX = "message.return-by-death.";

	private ServerMessages() {
	}

	public static void sendChat(class_3222 player, Key key, Object... args) {
		send(player, key, false, args);
	}

	public static void sendActionBar(class_3222 player, Key key, Object... args) {
		send(player, key, true, args);
	}

	/**
	 * Also usable for text that is not sent through this class.
	 */
	public static class_2561 text(Key key, Object... args) {
		return class_2561.method_43469(key.translationKey(), args);
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 2.46 gives
	 * "2.5".
	 */
	public static String oneDecimal(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * The boolean sent to method_7353 is the overlay flag: sendChat passes false and sendActionBar
	 * passes true.
	 */
	private static void send(class_3222 player, Key key, boolean overlay, Object... args) {
		player.method_7353(text(key, args), overlay);
	}

	/**
	 * Message keys grouped by feature; the suffixes must match entries in the language files.
	 */
	public enum Key {
		LANGUAGE_PRESSURE_LIMIT("language_pressure.limit"),
		LANGUAGE_PRESSURE_CASTER("language_pressure.caster"),
		LANGUAGE_PRESSURE_TARGET("language_pressure.target"),
		ENCOURAGE_CASTER("encourage.caster"),
		ENCOURAGE_TARGET("encourage.target"),
		ENCOURAGEMENT_RELEASE_CASTER("encouragement_release.caster"),
		ENCOURAGEMENT_RELEASE_TARGET("encouragement_release.target"),
		STRESS_SYSTEM_DISABLED("command.stress.disabled"),
		STRESS_VALUE_CHANGED("command.stress.value_changed"),
		SANITY_SYSTEM_DISABLED("command.sanity.disabled"),
		SANITY_VALUE_CHANGED("command.sanity.value_changed"),
		CONFIG_RELOADED("command.config.reloaded"),
		VALKYRIEN_SKIES_WARNING("snapshot.valkyrien_skies.warning"),
		SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY("snapshot.command.dedicated_console_only"),
		SNAPSHOT_COMMAND_LOCAL_HOST_ONLY("snapshot.command.local_host_only"),
		SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS("snapshot.command.no_online_players"),
		SAVE_LOAD_SINGLEPLAYER_ONLY("snapshot.save_load.singleplayer_only"),
		SNAPSHOT_SAVE_BUSY("snapshot.save.busy"),
		SNAPSHOT_SAVE_STARTED("snapshot.save.started"),
		SNAPSHOT_SAVE_FAILED("snapshot.save.failed"),
		SNAPSHOT_SAVE_DONE("snapshot.save.done"),
		LOAD_SAVE_SINGLEPLAYER_ONLY("snapshot.load_save.singleplayer_only"),
		SNAPSHOT_MISSING("snapshot.load.missing"),
		SNAPSHOT_ROLLBACK_BUSY("snapshot.load.busy"),
		SNAPSHOT_ROLLBACK_LATEST_DONE("snapshot.load.latest_done"),
		SNAPSHOT_ROLLBACK_BASE_DONE("snapshot.load.base_done"),
		SNAPSHOT_ROLLBACK_FAILED("snapshot.load.failed"),
		WITCH_FRAGRANCE_CLEARED("witch_fragrance.cleared"),
		WITCH_FRAGRANCE_MISSING("witch_fragrance.missing"),
		AL_AREA_USE_UNLOCKED("al_area.use_unlocked"),
		AL_AREA_PERMANENT_UNLOCKED("al_area.permanent_unlocked"),
		AL_AREA_PLACED("al_area.placed"),
		AL_AREA_REMOVED("al_area.removed"),
		AL_AREA_NO_USES("al_area.no_uses"),
		AL_AREA_OVERLAP("al_area.overlap"),
		AL_AREA_WORLD_BOUNDS("al_area.world_bounds"),
		AL_AREA_ROLLBACK_TRIGGERED("al_area.rollback_triggered"),
		AL_AREA_DELETE_ALL_DONE("al_area.delete_all_done"),
		SUBARU_SINGLEPLAYER_DISABLED("subaru.singleplayer_disabled"),
		SUBARU_ENABLED("subaru.enabled"),
		SUBARU_DISABLED("subaru.disabled"),
		SUBARU_ROTATED("subaru.rotated"),
		SUBARU_HARDCORE_DEATH("subaru.hardcore_death");

		private final String translationKey;

		/**
		 * Prefixes once when the constant is built, so CONFIG_RELOADED becomes
		 * message.return-by-death.command.config.reloaded.
		 */
		Key(String suffix) {
			this.translationKey = PREFIX + suffix;
		}

		public String translationKey() {
			return this.translationKey;
		}
	}
}
