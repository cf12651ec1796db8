/*
 * Picks the corpse animation for a dying player by trying three tiers in order: rules registered
 * in code, rules from a JSON config file, and a hard-coded fallback chain. Registered rules are
 * kept sorted and are copied before each selection, and a rule that throws is logged and treated
 * as having no answer. The config is loaded lazily on first use. It is read from the config
 * directory, falling back to a bundled resource and then to a built-in default, and a missing file
 * is written out. Config rules must pass both their referenced source APIs and their own match
 * block. The rule list, loaded config and item-class caches are all guarded by the class lock.
 */
package com.example.returnbydeath;

import com.example.returnbydeath.api.CorpseAnimationContext;
import com.example.returnbydeath.api.CorpseAnimationDefinition;
import com.example.returnbydeath.api.CorpseAnimationRule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1685;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CorpseAnimationSelector {
	private static final Logger LOGGER = LoggerFactory.getLogger(CorpseAnimationSelector.class);
	/**
	 * Pretty printing only shows when the default config is written from the serialized object
	 * because no bundled template exists.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("return-by-death")
			.resolve("corpse_animations.json");
	private static final String DEFAULT_CONFIG_RESOURCE = "/return-by-death/default_configs/corpse_animations.json";
	private static final List<RegisteredRule> REGISTERED_RULES = new ArrayList<>();
	/**
	 * Positive cache of resolved item classes; INVALID_ITEM_CLASSES is its negative counterpart.
	 * Neither is cleared by reload or reloadConfig, so a name that failed once stays failed for
	 * the life of the process.
	 */
	private static final Map<String, Class<?>> ITEM_CLASS_CACHE = new HashMap<>();
	private static final Set<String> INVALID_ITEM_CLASSES = new HashSet<>();
	/**
	 * configLoaded separates "not loaded yet" from a loaded config; every load path returns a
	 * non-null ConfigData, so config is non-null whenever this is true.
	 */
	private static boolean configLoaded;
	private static ConfigData config;

	private CorpseAnimationSelector() {
	}

	/**
	 * A null or blank id becomes "unnamed", and duplicate ids are kept side by side rather than
	 * replaced. The list is re-sorted after every insert: priority descending, then id ascending.
	 * Example: (5,"b"), (10,"a"), (5,"a") end up as (10,"a"), (5,"a"), (5,"b").
	 */
	public static void registerRule(String id, int priority, CorpseAnimationRule rule) {
		if (rule == null) {
			throw new IllegalArgumentException("Corpse animation rule cannot be null");
		}
		String ruleId = id == null || id.isBlank() ? "unnamed" : id;
		synchronized (CorpseAnimationSelector.class) {
			REGISTERED_RULES.add(new RegisteredRule(ruleId, priority, rule));
			REGISTERED_RULES.sort(Comparator.comparingInt(RegisteredRule::priority)
					.reversed()
					.thenComparing(RegisteredRule::id));
		}
	}

	/**
	 * Only marks the config stale; the file is read on the next getConfig call. Contrast reload,
	 * which reads eagerly.
	 */
	public static void reloadConfig() {
		synchronized (CorpseAnimationSelector.class) {
			configLoaded = false;
			config = null;
		}
	}

	public static void ensureConfigLoaded() {
		getConfig();
	}

	/**
	 * The first non-null answer wins. Registered rules always outrank the config, and the default
	 * chain runs only when the config yields nothing.
	 */
	public static CorpseAnimationDefinition select(class_3222 victim, class_1282 source) {
		CorpseAnimationContext context = new CorpseAnimationContext(victim, source);
		for (RegisteredRule registeredRule : registeredRulesSnapshot()) {
			CorpseAnimationDefinition animation = selectRegisteredRule(registeredRule, context);
			if (animation != null) {
				return animation;
			}
		}
		CorpseAnimationDefinition configured = selectConfiguredRule(context);
		if (configured != null) {
			return configured;
		}
		return selectDefault(context);
	}

	/**
	 * Copying under the lock lets rules run without holding it, so a rule that registers another
	 * rule cannot disturb this iteration.
	 */
	private static List<RegisteredRule> registeredRulesSnapshot() {
		synchronized (CorpseAnimationSelector.class) {
			return List.copyOf(REGISTERED_RULES);
		}
	}

	/**
	 * Only RuntimeException is caught; a failing rule is treated the same as one returning null,
	 * and later rules still get a turn.
	 */
	private static CorpseAnimationDefinition selectRegisteredRule(RegisteredRule registeredRule, CorpseAnimationContext context) {
		try {
			return registeredRule.rule().select(context);
		} catch (RuntimeException exception) {
			LOGGER.warn("Corpse animation rule {} failed", registeredRule.id(), exception);
			return null;
		}
	}

	/**
	 * Config rules are tried in file order. A rule that matches but whose animation cannot be
	 * resolved does not stop the search, so the next matching rule is tried.
	 */
	private static CorpseAnimationDefinition selectConfiguredRule(CorpseAnimationContext context) {
		ConfigData data = getConfig();
		if (!data.enabled || data.rules == null) {
			return null;
		}
		for (ConfigRule rule : data.rules) {
			if (rule == null || !rule.enabled || !matchesConfigRule(data, context, rule)) {
				continue;
			}
			CorpseAnimationDefinition animation = parseAnimation(data, rule);
			if (animation != null) {
				return animation;
			}
		}
		return null;
	}

	/**
	 * The source API check and the rule's own match are ANDed. A rule with a null match block
	 * passes on source APIs alone.
	 */
	private static boolean matchesConfigRule(ConfigData data, CorpseAnimationContext context, ConfigRule rule) {
		if (!matchesSourceApiReferences(data, context, rule)) {
			return false;
		}
		return matchesConfigMatch(context, rule.match);
	}

	/**
	 * source_api and source_apis are merged, with blank entries dropped. With none left, the rule
	 * is unrestricted. Otherwise any one referenced API that exists, is enabled and matches is
	 * enough, so a rule naming only unknown or disabled APIs never matches.
	 */
	private static boolean matchesSourceApiReferences(ConfigData data, CorpseAnimationContext context, ConfigRule rule) {
		List<String> sourceApiIds = new ArrayList<>();
		if (rule.sourceApi != null && !rule.sourceApi.isBlank()) {
			sourceApiIds.add(rule.sourceApi);
		}
		if (rule.sourceApis != null) {
			for (String sourceApi : rule.sourceApis) {
				if (sourceApi != null && !sourceApi.isBlank()) {
					sourceApiIds.add(sourceApi);
				}
			}
		}
		if (sourceApiIds.isEmpty()) {
			return true;
		}

		for (String sourceApiId : sourceApiIds) {
			ConfigSourceApi sourceApi = findSourceApi(data, sourceApiId);
			if (sourceApi == null || !sourceApi.enabled) {
				continue;
			}
			if (matchesConfigMatch(context, sourceApi.match)) {
				return true;
			}
		}
		return false;
	}

	private static ConfigSourceApi findSourceApi(ConfigData data, String sourceApiId) {
		if (data.sourceApis == null || sourceApiId == null) {
			return null;
		}
		for (ConfigSourceApi sourceApi : data.sourceApis) {
			if (sourceApi != null && sourceApiId.equals(sourceApi.id)) {
				return sourceApi;
			}
		}
		return null;
	}

	/**
	 * Fields are ANDed, and each list is an OR over its entries. A null Boolean or an empty list
	 * is "don't care". Example: back_attack true with damage_type_ids ["a:b","c:d"] passes a back
	 * attack whose damage type is either id.
	 */
	private static boolean matchesConfigMatch(CorpseAnimationContext context, ConfigMatch match) {
		if (match == null) {
			return true;
		}
		if (!matchesBoolean(match.environmental, context.isEnvironmental())
				|| !matchesBoolean(match.backAttack, context.isBackAttack())
				|| !matchesBoolean(match.indirect, context.isIndirect())) {
			return false;
		}
		if (!matchesAnyIdentifier(match.damageTypeIds, context::matchesDamageType)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.damageTypeTags, context::matchesDamageTypeTag)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.sourceEntityIds, context::matchesSourceEntityType)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.sourceEntityTags, context::matchesSourceEntityTypeTag)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.attackerEntityIds, context::matchesAttackerEntityType)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.attackerEntityTags, context::matchesAttackerEntityTypeTag)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.directAttackItemIds, context::matchesDirectAttackItem)) {
			return false;
		}
		if (!matchesAnyIdentifier(match.directAttackItemTags, context::matchesDirectAttackItemTag)) {
			return false;
		}
		return matchesDirectAttackItemClasses(context, match.directAttackItemClasses);
	}

	private static boolean matchesBoolean(Boolean expected, boolean actual) {
		return expected == null || expected == actual;
	}

	/**
	 * Strings that method_12829 turns into null are skipped. A non-empty list made only of such
	 * strings therefore never matches, whereas an empty list always does.
	 */
	private static boolean matchesAnyIdentifier(List<String> values, Predicate<class_2960> matcher) {
		if (values == null || values.isEmpty()) {
			return true;
		}
		for (String value : values) {
			class_2960 id = class_2960.method_12829(value);
			if (id == null) {
				continue;
			}
			if (matcher.test(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A non-empty class list requires a direct attack item, so deaths without one fail this check.
	 */
	private static boolean matchesDirectAttackItemClasses(CorpseAnimationContext context, List<String> classNames) {
		if (classNames == null || classNames.isEmpty()) {
			return true;
		}
		class_1792 item = context.directAttackItem();
		if (item == null) {
			return false;
		}
		for (String className : classNames) {
			if (matchesKnownItemClassName(item, className)) {
				return true;
			}
			Class<?> itemClass = resolveItemClass(className);
			if (itemClass != null && itemClass.isInstance(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These three literal names are answered by instanceof checks without any class loading. Any
	 * other name falls through to reflection in the caller.
	 */
	private static boolean matchesKnownItemClassName(class_1792 item, String className) {
		return switch (className) {
			case "net.minecraft.item.SwordItem" -> item instanceof class_1829;
			case "net.minecraft.item.TridentItem" -> item instanceof class_1835;
			case "net.minecraft.item.AxeItem" -> item instanceof class_1743;
			default -> false;
		};
	}

	/**
	 * Both caches are consulted under the lock, but loading happens outside it, so two threads may
	 * resolve the same name at once and both store the same result. The context class loader is
	 * preferred, falling back to this class's loader. A class that loads but is not a class_1792
	 * subtype is cached as invalid. Only ClassNotFoundException is caught, so other loading errors
	 * propagate to select.
	 */
	private static Class<?> resolveItemClass(String className) {
		if (className == null || className.isBlank()) {
			return null;
		}
		synchronized (CorpseAnimationSelector.class) {
			if (INVALID_ITEM_CLASSES.contains(className)) {
				return null;
			}
			Class<?> cached = ITEM_CLASS_CACHE.get(className);
			if (cached != null) {
				return cached;
			}
		}
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
				classLoader = CorpseAnimationSelector.class.getClassLoader();
			}
			Class<?> itemClass = loadClass(className, classLoader);
			if (!class_1792.class.isAssignableFrom(itemClass)) {
				synchronized (CorpseAnimationSelector.class) {
					INVALID_ITEM_CLASSES.add(className);
				}
				return null;
			}
			synchronized (CorpseAnimationSelector.class) {
				ITEM_CLASS_CACHE.put(className, itemClass);
			}
			return itemClass;
		} catch (ClassNotFoundException exception) {
			synchronized (CorpseAnimationSelector.class) {
				INVALID_ITEM_CLASSES.add(className);
			}
			return null;
		}
	}

	/**
	 * initialize=false means no static initializer runs merely because a config names the class.
	 */
	private static Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
		try {
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException directException) {
			// Fall back to the runtime name of a named-mapping Minecraft class
			String mappedName = mapNamedMinecraftClass(className);
			// An unchanged name means no mapping applies, so retrying would repeat the same
			// failure.
			if (mappedName.equals(className)) {
				throw directException;
			}
			try {
				return Class.forName(mappedName, false, classLoader);
			} catch (ClassNotFoundException mappedException) {
				// The original exception is rethrown with the mapped attempt attached as
				// suppressed, so both names are visible if it is ever logged.
				directException.addSuppressed(mappedException);
				throw directException;
			}
		}
	}

	/**
	 * Only "net.minecraft." names are passed to Fabric's mapping resolver from the "named"
	 * namespace. Any runtime failure there returns the input unchanged, which makes loadClass
	 * rethrow the original error.
	 */
	private static String mapNamedMinecraftClass(String className) {
		if (!className.startsWith("net.minecraft.")) {
			return className;
		}
		try {
			return FabricLoader.getInstance().getMappingResolver().mapClassName("named", className);
		} catch (RuntimeException exception) {
			return className;
		}
	}

	/**
	 * The check order matters: environmental beats everything, a class_1685 source entity beats
	 * the held item, and class_1829/class_1835 are tested before class_1743. Each branch then
	 * splits on back attack, with unarmed as the final fallback.
	 */
	private static CorpseAnimationDefinition selectDefault(CorpseAnimationContext context) {
		boolean backAttack = context.isBackAttack();

		if (context.isEnvironmental()) {
			return CorpseAnimationDefinitions.COME_DOWN;
		}
		if (context.sourceEntity() instanceof class_1685) {
			return backAttack
					? CorpseAnimationDefinitions.TRIDENT_THROWING_BACK
					: CorpseAnimationDefinitions.TRIDENT_THROWING_FRONT;
		}
		class_1792 item = context.directAttackItem();
		if (item instanceof class_1829 || item instanceof class_1835) {
			return backAttack
					? CorpseAnimationDefinitions.SWORD_BACK
					: CorpseAnimationDefinitions.SWORD_FRONT;
		}
		if (item instanceof class_1743) {
			return backAttack
					? CorpseAnimationDefinitions.AXE_BACK
					: CorpseAnimationDefinitions.AXE_FRONT;
		}
		return backAttack
				? CorpseAnimationDefinitions.GENERAL_UNARMED_BACK
				: CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT;
	}

	/**
	 * Duration precedence: the rule's own animation_duration_ticks, then an enabled config
	 * animation's duration_ticks, then the registered definition. Example: animation "x" with
	 * animation_duration_ticks 40 yields ("x", 40) even if "x" is not registered. A disabled
	 * config animation only loses its duration override.
	 */
	private static CorpseAnimationDefinition parseAnimation(ConfigData data, ConfigRule rule) {
		if (rule.animation == null || rule.animation.isBlank()) {
			return null;
		}
		CorpseAnimationDefinition registered = CorpseAnimationDefinitions.get(rule.animation);
		ConfigAnimation configAnimation = findConfigAnimation(data, rule.animation);
		if (rule.animationDurationTicks != null) {
			return new CorpseAnimationDefinition(rule.animation, rule.animationDurationTicks);
		}
		if (configAnimation != null && configAnimation.enabled && configAnimation.durationTicks != null) {
			return new CorpseAnimationDefinition(rule.animation, configAnimation.durationTicks);
		}
		return registered;
	}

	private static ConfigAnimation findConfigAnimation(ConfigData data, String animationId) {
		if (data.animations == null || animationId == null) {
			return null;
		}
		for (ConfigAnimation animation : data.animations) {
			if (animation != null && animationId.equals(animation.id)) {
				return animation;
			}
		}
		return null;
	}

	/**
	 * configLoaded is set once the load is done and the load runs outside the lock, so file IO
	 * never holds the class lock. Callers that arrive during a load each load too, and store the
	 * same outcome.
	 */
	private static ConfigData getConfig() {
		synchronized (CorpseAnimationSelector.class) {
			if (configLoaded) {
				return config;
			}
		}
		ConfigData loadedConfig = loadConfig();
		synchronized (CorpseAnimationSelector.class) {
			config = loadedConfig;
			configLoaded = true;
			return config;
		}
	}

	/**
	 * Reads before taking the lock and swaps in one step, so readers keep the old config until the
	 * new one is ready instead of seeing an unloaded state.
	 */
	public static void reload() {
		ConfigData loadedConfig = loadConfig();
		synchronized (CorpseAnimationSelector.class) {
			config = loadedConfig;
			configLoaded = true;
		}
	}

	/**
	 * A missing file gets the default, which is also written to disk. An unreadable or malformed
	 * file is logged and replaced by the default in memory only, leaving the file untouched. JSON
	 * that parses to null falls back silently.
	 */
	private static ConfigData loadConfig() {
		if (!Files.isRegularFile(CONFIG_PATH)) {
			ConfigData data = loadDefaultConfig();
			writeDefaultConfig(data);
			return data;
		}
		try {
			ConfigData data = GSON.fromJson(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8), ConfigData.class);
			if (data != null) {
				return normalizeConfigData(data);
			}
		} catch (IOException | JsonParseException exception) {
			LOGGER.warn("Failed to load corpse animation config {}", CONFIG_PATH, exception);
		}
		return loadDefaultConfig();
	}

	/**
	 * The bundled template text is written verbatim when it exists, keeping its layout; otherwise
	 * the in-memory default is serialized. Write failures are logged and selection proceeds with
	 * the in-memory data.
	 */
	private static void writeDefaultConfig(ConfigData data) {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			String template = readDefaultConfigTemplate();
			Files.writeString(CONFIG_PATH, template == null ? GSON.toJson(data) : template, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.warn("Failed to create default corpse animation config {}", CONFIG_PATH, exception);
		}
	}

	private static ConfigData loadDefaultConfig() {
		String template = readDefaultConfigTemplate();
		if (template != null) {
			try {
				ConfigData data = GSON.fromJson(template, ConfigData.class);
				if (data != null) {
					return normalizeConfigData(data);
				}
			} catch (JsonParseException exception) {
				LOGGER.warn("Failed to parse bundled corpse animation config {}", DEFAULT_CONFIG_RESOURCE, exception);
			}
		}
		return createDefaultConfig();
	}

	private static String readDefaultConfigTemplate() {
		try (InputStream inputStream = CorpseAnimationSelector.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
			if (inputStream == null) {
				return null;
			}
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.warn("Failed to read bundled corpse animation config {}", DEFAULT_CONFIG_RESOURCE, exception);
			return null;
		}
	}

	/**
	 * Keys absent from the JSON keep their field initializers, but an explicit null replaces them;
	 * this restores empty lists for the three top-level collections. Null entries inside the lists
	 * are still possible and are skipped by the loops.
	 */
	private static ConfigData normalizeConfigData(ConfigData data) {
		if (data.animations == null) {
			data.animations = List.of();
		}
		if (data.sourceApis == null) {
			data.sourceApis = List.of();
		}
		if (data.rules == null) {
			data.rules = List.of();
		}
		return data;
	}

	/**
	 * Reproduces the selectDefault chain as data. Order is significant because the first match
	 * wins: environmental comes first, and the "general" API, whose empty match accepts
	 * everything, comes last.
	 */
	private static ConfigData createDefaultConfig() {
		ConfigData data = new ConfigData();
		data.animations = new ArrayList<>();
		data.animations.add(animation(CorpseAnimationDefinitions.COME_DOWN));
		data.animations.add(animation(CorpseAnimationDefinitions.TRIDENT_THROWING_BACK));
		data.animations.add(animation(CorpseAnimationDefinitions.TRIDENT_THROWING_FRONT));
		data.animations.add(animation(CorpseAnimationDefinitions.SWORD_BACK));
		data.animations.add(animation(CorpseAnimationDefinitions.SWORD_FRONT));
		data.animations.add(animation(CorpseAnimationDefinitions.AXE_BACK));
		data.animations.add(animation(CorpseAnimationDefinitions.AXE_FRONT));
		data.animations.add(animation(CorpseAnimationDefinitions.GENERAL_UNARMED_BACK));
		data.animations.add(animation(CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT));

		data.sourceApis = new ArrayList<>();
		data.sourceApis.add(sourceApi("environmental", matchEnvironmental()));
		data.sourceApis.add(sourceApi("thrown_trident", matchSourceEntity("minecraft:trident")));
		// getName() yields the runtime class names, which resolveItemClass can load directly
		// without going through the mapping fallback.
		data.sourceApis.add(sourceApi("sword_or_melee_trident", matchDirectItemClasses(
				class_1829.class,
				class_1835.class)));
		data.sourceApis.add(sourceApi("axe", matchDirectItemClasses(class_1743.class)));
		data.sourceApis.add(sourceApi("general", new ConfigMatch()));

		data.rules = new ArrayList<>();
		// This line uses the (id, sourceApi, animation, match) overload; the others use the
		// swapped (id, animation, sourceApi, match) form. Its null match makes it match every
		// environmental death regardless of back attack.
		data.rules.add(rule("environmental", "environmental", CorpseAnimationDefinitions.COME_DOWN, null));
		data.rules.add(rule("thrown_trident_back", CorpseAnimationDefinitions.TRIDENT_THROWING_BACK, "thrown_trident", matchBackAttack(true)));
		data.rules.add(rule("thrown_trident_front", CorpseAnimationDefinitions.TRIDENT_THROWING_FRONT, "thrown_trident", matchBackAttack(false)));
		data.rules.add(rule("sword_back", CorpseAnimationDefinitions.SWORD_BACK, "sword_or_melee_trident", matchBackAttack(true)));
		data.rules.add(rule("sword_front", CorpseAnimationDefinitions.SWORD_FRONT, "sword_or_melee_trident", matchBackAttack(false)));
		data.rules.add(rule("axe_back", CorpseAnimationDefinitions.AXE_BACK, "axe", matchBackAttack(true)));
		data.rules.add(rule("axe_front", CorpseAnimationDefinitions.AXE_FRONT, "axe", matchBackAttack(false)));
		data.rules.add(rule("general_unarmed_back", CorpseAnimationDefinitions.GENERAL_UNARMED_BACK, "general", matchBackAttack(true)));
		data.rules.add(rule("general_unarmed_front", CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT, "general", matchBackAttack(false)));
		return data;
	}

	private static ConfigAnimation animation(CorpseAnimationDefinition definition) {
		ConfigAnimation animation = new ConfigAnimation();
		animation.id = definition.id();
		animation.durationTicks = definition.durationTicks();
		return animation;
	}

	private static ConfigSourceApi sourceApi(String id, ConfigMatch match) {
		ConfigSourceApi sourceApi = new ConfigSourceApi();
		sourceApi.id = id;
		sourceApi.match = match;
		return sourceApi;
	}

	private static ConfigRule rule(String id, String sourceApi, CorpseAnimationDefinition animation, ConfigMatch match) {
		ConfigRule rule = new ConfigRule();
		rule.id = id;
		rule.sourceApi = sourceApi;
		rule.animation = animation.id();
		rule.match = match;
		return rule;
	}

	/**
	 * Same as the other overload with the middle two arguments swapped; it only forwards.
	 */
	private static ConfigRule rule(String id, CorpseAnimationDefinition animation, String sourceApi, ConfigMatch match) {
		return rule(id, sourceApi, animation, match);
	}

	private static ConfigMatch matchEnvironmental() {
		ConfigMatch match = new ConfigMatch();
		match.environmental = true;
		return match;
	}

	private static ConfigMatch matchSourceEntity(String sourceEntityId) {
		ConfigMatch match = new ConfigMatch();
		match.sourceEntityIds = List.of(sourceEntityId);
		return match;
	}

	private static ConfigMatch matchDirectItemClasses(Class<?>... classes) {
		ConfigMatch match = new ConfigMatch();
		List<String> classNames = new ArrayList<>();
		for (Class<?> itemClass : classes) {
			classNames.add(itemClass.getName());
		}
		match.directAttackItemClasses = classNames;
		return match;
	}

	private static ConfigMatch matchBackAttack(boolean backAttack) {
		ConfigMatch match = new ConfigMatch();
		match.backAttack = backAttack;
		return match;
	}

	private record RegisteredRule(String id, int priority, CorpseAnimationRule rule) {
	}

	/**
	 * Setting enabled to false skips every config rule, so selection goes straight from registered
	 * rules to the default chain.
	 */
	private static final class ConfigData {
		private boolean enabled = true;
		private List<ConfigAnimation> animations = List.of();
		@SerializedName("source_apis")
		private List<ConfigSourceApi> sourceApis = List.of();
		private List<ConfigRule> rules = List.of();
	}

	private static final class ConfigAnimation {
		private boolean enabled = true;
		private String id = "";
		@SerializedName("duration_ticks")
		private Integer durationTicks;
	}

	private static final class ConfigSourceApi {
		private boolean enabled = true;
		private String id = "";
		private ConfigMatch match = new ConfigMatch();
	}

	private static final class ConfigRule {
		private boolean enabled = true;
		private String id = "";
		@SerializedName("source_api")
		private String sourceApi = "";
		@SerializedName("source_apis")
		private List<String> sourceApis = List.of();
		/**
		 * A rule without an "animation" key falls back to the general unarmed front animation. The
		 * empty source_api default counts as no reference.
		 */
		private String animation = CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT.id();
		@SerializedName("animation_duration_ticks")
		private Integer animationDurationTicks;
		private ConfigMatch match = new ConfigMatch();
	}

	/**
	 * Every criterion defaults to "don't care", so an empty match object accepts any death.
	 */
	private static final class ConfigMatch {
		private Boolean environmental;
		@SerializedName("back_attack")
		private Boolean backAttack;
		private Boolean indirect;
		@SerializedName("damage_type_ids")
		private List<String> damageTypeIds = List.of();
		@SerializedName("damage_type_tags")
		private List<String> damageTypeTags = List.of();
		@SerializedName("source_entity_ids")
		private List<String> sourceEntityIds = List.of();
		@SerializedName("source_entity_tags")
		private List<String> sourceEntityTags = List.of();
		@SerializedName("attacker_entity_ids")
		private List<String> attackerEntityIds = List.of();
		@SerializedName("attacker_entity_tags")
		private List<String> attackerEntityTags = List.of();
		@SerializedName("direct_attack_item_ids")
		private List<String> directAttackItemIds = List.of();
		@SerializedName("direct_attack_item_tags")
		private List<String> directAttackItemTags = List.of();
		@SerializedName("direct_attack_item_classes")
		private List<String> directAttackItemClasses = List.of();
	}
}
