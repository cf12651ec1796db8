/*
 * Fabric entry point that registers the mod's entity types, sounds and status effects, then wires
 * Fabric events to three manager singletons and to a stress, sanity and mental-breakdown system
 * kept in static concurrent maps keyed by player UUID. Client packets select a social action, and
 * a main-hand use on another player later applies it as language pressure or encouragement.
 * Raising stress past 100 adds the mental breakdown effect, and each end-of-tick pass then steers
 * that player toward the nearest target and attacks on a cooldown. A death from that damage moves
 * the attacker's negative effects to the victim and queues them in pending maps for a later
 * replay. Everything is gated by isStressSystemEnabled, and disabling it or stopping the server
 * clears the shared maps.
 */
package com.example.returnbydeath;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2770;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_4081;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/**
 * Every member is static, so the managers and maps are shared by the event lambdas, the packet
 * receivers and any other class calling the public helpers; the instance exists just to receive
 * onInitialize.
 */
public class ReturnByDeathMod implements ModInitializer {

    public static final String MOD_ID = "return-by-death";
    /**
     * Every identifier is namespaced by MOD_ID; the packet IDs are checked with
     * ServerPlayNetworking.canSend before sending, so a client that has not registered the same
     * channel is skipped silently.
     */
    public static final class_2960 RELOAD_SOUND_ID = new class_2960(MOD_ID, "reload");
    public static final class_2960 SATELLA_FINAL_ROLLBACK_SOUND_ID = new class_2960(MOD_ID, "majobyristorno");
    public static final class_2960 ROLLBACK_FLASH_PACKET_ID = new class_2960(MOD_ID, "rollback_flash");
    public static final class_2960 FREEZE_INPUT_PACKET_ID = new class_2960(MOD_ID, "freeze_input");
    public static final class_2960 DEATH_VISUAL_RESET_PACKET_ID = new class_2960(MOD_ID, "death_visual_reset");
    public static final class_2960 STRESS_SYNC_PACKET_ID = new class_2960(MOD_ID, "stress_sync");
    public static final class_2960 SANITY_SYNC_PACKET_ID = new class_2960(MOD_ID, "sanity_sync");
    public static final class_2960 SOCIAL_CHOICE_PACKET_ID = new class_2960(MOD_ID, "social_choice");
    public static final class_2960 MANUAL_MOVEMENT_INPUT_PACKET_ID = new class_2960(MOD_ID, "manual_movement_input");
    public static final class_2960 AL_AREA_TOGGLE_PACKET_ID = new class_2960(MOD_ID, "al_area_toggle");
    public static final class_2960 AL_AREA_STATUS_SYNC_PACKET_ID = new class_2960(MOD_ID, "al_area_status_sync");
    public static final class_2960 SUBARU_MODE_SYNC_PACKET_ID = new class_2960(MOD_ID, "subaru_mode_sync");
    public static final class_2960 CORPSE_HEAD_CAMERA_PACKET_ID = new class_2960(MOD_ID, "corpse_head_camera");
    public static final class_2960 SUBARU_CORPSE_ENTITY_ID = new class_2960(MOD_ID, "subaru_corpse");
    public static final class_2960 SUBARU_CORPSE_HEAD_ENTITY_ID = new class_2960(MOD_ID, "subaru_corpse_head");
    public static final class_2960 WITCH_FRAGRANCE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance");
    public static final class_2960 WITCH_FRAGRANCE_LURE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_lure");
    public static final class_2960 WITCH_FRAGRANCE_POWER_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_power");
    public static final class_2960 WITCH_FRAGRANCE_RESISTANCE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_resistance");
    public static final class_2960 WITCH_FRAGRANCE_SPEED_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_speed");
    public static final class_2960 MENTAL_BREAKDOWN_EFFECT_ID = new class_2960(MOD_ID, "mental_breakdown");
    /**
     * The same key builds the damage source in createMentalBreakdownDamageSource and is tested in
     * the ALLOW_DEATH hook to decide whether a kill transfers negative effects.
     */
    private static final class_5321<class_8110> MENTAL_BREAKDOWN_DAMAGE_TYPE = class_5321.method_29179(
            class_7924.field_42534,
            new class_2960(MOD_ID, "mental_breakdown")
    );
    /**
     * Used for the fatal hit in applyEncouragementRelease; because it differs from
     * MENTAL_BREAKDOWN_DAMAGE_TYPE, that hit does not trigger the effect transfer in the death
     * hook.
     */
    private static final class_5321<class_8110> ENCOURAGEMENT_RELEASE_DAMAGE_TYPE = class_5321.method_29179(
            class_7924.field_42534,
            new class_2960(MOD_ID, "encouragement_release")
    );
    public static final class_3414 RELOAD_SOUND_EVENT = class_3414.method_47908(RELOAD_SOUND_ID);
    public static final class_3414 SATELLA_FINAL_ROLLBACK_SOUND_EVENT = class_3414.method_47908(SATELLA_FINAL_ROLLBACK_SOUND_ID);
    /**
     * Built once when the class loads and registered under SUBARU_CORPSE_ENTITY_ID in
     * onInitialize; the head type below follows the same pattern with its own ID.
     */
    public static final class_1299<SubaruCorpseEntity> SUBARU_CORPSE_ENTITY_TYPE = class_1299
            .class_1300
            .method_5903(SubaruCorpseEntity::new, class_1311.field_17715)
            .method_17687(2.0F, 0.6F)
            .method_27299(64)
            .method_27300(3)
            .method_5905(SUBARU_CORPSE_ENTITY_ID.toString());
    public static final class_1299<SubaruCorpseHeadEntity> SUBARU_CORPSE_HEAD_ENTITY_TYPE = class_1299
            .class_1300
            .method_5903(SubaruCorpseHeadEntity::new, class_1311.field_17715)
            .method_17687(0.5F, 0.5F)
            .method_27299(64)
            .method_27300(3)
            .method_5905(SUBARU_CORPSE_HEAD_ENTITY_ID.toString());
    /**
     * These single instances are compared by identity (==) throughout the class, so the registered
     * objects and the ones tested here must stay the same instances.
     */
    public static final class_1291 WITCH_FRAGRANCE_EFFECT = new WitchFragranceStatusEffect();
    public static final class_1291 WITCH_FRAGRANCE_LURE_EFFECT = new WitchFragranceLureStatusEffect();
    public static final class_1291 WITCH_FRAGRANCE_POWER_EFFECT = WitchFragranceAttributeStatusEffect.attackDamage();
    public static final class_1291 WITCH_FRAGRANCE_RESISTANCE_EFFECT = new WitchFragranceResistanceStatusEffect();
    public static final class_1291 WITCH_FRAGRANCE_SPEED_EFFECT = WitchFragranceAttributeStatusEffect.movementSpeed();
    public static final class_1291 MENTAL_BREAKDOWN_EFFECT = new MentalBreakdownStatusEffect();
    /**
     * Kept squared so it can be compared directly with method_5858 results; 9.0 corresponds to a
     * radius of 3.
     */
    private static final double SOCIAL_INTERACTION_RANGE_SQUARED = 9.0D;
    /**
     * A use with the same caster, target and choice within 150 ms of the last recorded one is
     * treated as a repeat and not applied again.
     */
    private static final long SOCIAL_INTERACTION_DEBOUNCE_MILLIS = 150L;
    /**
     * Casts are limited per caster within LANGUAGE_PRESSURE_WINDOW_MILLIS; the higher cap applies
     * when the target is the Subaru player, e.g. 5 casts in 10 minutes normally, 10 against that
     * player.
     */
    private static final int LANGUAGE_PRESSURE_MAX_CASTS = 5;
    private static final int LANGUAGE_PRESSURE_SUBARU_MAX_CASTS = 10;
    private static final long LANGUAGE_PRESSURE_WINDOW_MILLIS = 10L * 60L * 1000L;
    /**
     * Each successful cast adds this to the target's pending bonus; two normal casts give 1.0,
     * which doubles the next value passed through consumeDeathRollbackStressIncrease, while one
     * cast on the Subaru player gives 5.0, a sixfold increase.
     */
    private static final double LANGUAGE_PRESSURE_BONUS_PER_STACK = 0.5D;
    private static final double LANGUAGE_PRESSURE_SUBARU_BONUS_PER_STACK = 5.0D;
    /**
     * Stress at or above 100 triggers the breakdown; crossing it upward also costs 30 sanity, and
     * targets are searched within 24 blocks, stored squared as 576.
     */
    private static final double MENTAL_BREAKDOWN_STRESS_THRESHOLD = 100.0D;
    private static final double MENTAL_BREAKDOWN_SANITY_LOSS = 30.0D;
    private static final double MENTAL_BREAKDOWN_TARGET_RANGE = 24.0D;
    private static final double MENTAL_BREAKDOWN_TARGET_RANGE_SQUARED = MENTAL_BREAKDOWN_TARGET_RANGE * MENTAL_BREAKDOWN_TARGET_RANGE;
    /**
     * Attacks land within a radius of 3 (squared 9) and at most once per 20 ticks per attacker.
     */
    private static final double MENTAL_BREAKDOWN_ATTACK_RANGE_SQUARED = 9.0D;
    private static final int MENTAL_BREAKDOWN_ATTACK_COOLDOWN_TICKS = 20;
    /**
     * A manual input packet counts as current for 10 ticks after the tick on which it was stored.
     */
    private static final int MENTAL_BREAKDOWN_MANUAL_INPUT_TIMEOUT_TICKS = 10;
    /**
     * In Subaru mode the effect starts at 1200 ticks and each death adds 600, so a player with 300
     * ticks left who dies ends up with 900.
     */
    private static final int SUBARU_MENTAL_BREAKDOWN_INITIAL_DURATION_TICKS = 1200;
    private static final int SUBARU_MENTAL_BREAKDOWN_DEATH_EXTENSION_TICKS = 600;
    /**
     * Written straight into the x and z velocity each tick while the player is being steered
     * toward a target.
     */
    private static final double MENTAL_BREAKDOWN_MOVE_SPEED = 0.18D;
    /**
     * Scaled up by missing sanity in calculateMentalBreakdownDamage, e.g. 5.0 at 100 sanity and
     * 8.0 at 40.
     */
    private static final double MENTAL_BREAKDOWN_BASE_DAMAGE = 5.0D;
    /**
     * Each tick of horizontal movement between the two bounds costs 0.1 sanity; the upper bound of
     * 4.0 (2 blocks squared) ignores larger jumps between ticks, and the lower bound ignores
     * jitter.
     */
    private static final double MENTAL_BREAKDOWN_MOVEMENT_SANITY_LOSS = 0.1D;
    private static final double MENTAL_BREAKDOWN_MOVEMENT_MIN_DISTANCE_SQUARED = 0.00001D;
    private static final double MENTAL_BREAKDOWN_MOVEMENT_MAX_DISTANCE_SQUARED = 2.0D * 2.0D;
    /**
     * Encouragement restores 10 and lowers stress by 10, reduced by 30% per recent use received by
     * the same target, with the count reset 10 minutes after the last use.
     */
    private static final double ENCOURAGE_BASE_AMOUNT = 10.0D;
    private static final double ENCOURAGE_DIMINISHING_STEP = 0.30D;
    private static final long ENCOURAGE_DIMINISHING_WINDOW_MILLIS = 10L * 60L * 1000L;
    /**
     * Stress is set to this exact value, not lowered by it, when a pending release reset is
     * applied.
     */
    private static final double ENCOURAGEMENT_RELEASE_TARGET_STRESS = 1.0D;
    /**
     * Each flag is true only while the matching helper below runs on the current thread and is
     * restored to its previous value afterwards, so nested calls and exceptions leave it
     * consistent; other code reads it through the can.../is... accessors.
     */
    private static final ThreadLocal<Boolean> WITCH_FRAGRANCE_CLEAR_ALLOWED = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> MENTAL_BREAKDOWN_CLEAR_ALLOWED = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> WITCH_FRAGRANCE_EXTRA_SPAWN_PASS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Single shared instances; other classes reach them through the static getters below.
     */
    private static final WorldSnapshotManager SNAPSHOT_MANAGER = new WorldSnapshotManager();
    private static final AlAreaRollbackManager AL_AREA_ROLLBACK_MANAGER = new AlAreaRollbackManager();
    private static final SubaruModeManager SUBARU_MODE_MANAGER = new SubaruModeManager();
    /**
     * Per-player social state: the chosen action from the client packet, the summed pressure bonus
     * waiting for the next death rollback, each target's diminishing counter, and the last
     * interaction used for debouncing.
     */
    private static final Map<UUID, SocialInteractionChoice> SELECTED_SOCIAL_CHOICES = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> PENDING_LANGUAGE_PRESSURE_BONUSES = new ConcurrentHashMap<>();
    private static final Map<UUID, EncourageDiminishing> ENCOURAGE_DIMINISHING = new ConcurrentHashMap<>();
    private static final Map<UUID, LastSocialInteraction> LAST_SOCIAL_INTERACTIONS = new ConcurrentHashMap<>();
    /**
     * Per-player breakdown runtime state: the latest manual input flag with its tick, the earliest
     * tick the next attack may land, and the previous position used to detect movement.
     */
    private static final Map<UUID, ManualMovementInputState> MANUAL_MOVEMENT_INPUTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, MentalBreakdownMovementSnapshot> MENTAL_BREAKDOWN_LAST_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Effects moved by a mental-breakdown kill, recorded so applyPendingTransferredNegativeEffects
     * can replay the gains and losses once; the sets flag a full negative clear and a pending
     * stress reset for encouragement release.
     */
    private static final Map<UUID, List<class_1293>> PENDING_NEGATIVE_STATUS_TRANSFER_GAINS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<class_1291>> PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES = new ConcurrentHashMap<>();
    private static final Set<UUID> PENDING_ALL_NEGATIVE_STATUS_CLEARS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS = ConcurrentHashMap.newKeySet();
    /**
     * Holds the previous tick's result of isStressSystemEnabled so the tick handler can detect the
     * switch from disabled to enabled; it is reset to false when the server stops.
     */
    private static boolean stressSystemEnabledLastTick;

    public static WorldSnapshotManager getSnapshotManager() {
        return SNAPSHOT_MANAGER;
    }

    public static AlAreaRollbackManager getAlAreaRollbackManager() {
        return AL_AREA_ROLLBACK_MANAGER;
    }

    public static SubaruModeManager getSubaruModeManager() {
        return SUBARU_MODE_MANAGER;
    }

    /**
     * A null server is disabled; otherwise enabled when method_3816 is true or more than one
     * player is listed, e.g. with method_3816 false, one player gives false and two give true.
     * Packet receivers call this off the server thread.
     */
    public static boolean isStressSystemEnabled(MinecraftServer server) {
        return server != null && (server.method_3816() || server.method_3760().method_14571().size() > 1);
    }

    /**
     * Non-breakdown effects get a plain copy; a breakdown effect is rebuilt with the same
     * duration, amplifier and the two boolean flags but false as the last argument, and every
     * reapplication in this class goes through here so that argument stays false.
     */
    public static class_1293 copyWithHiddenMentalBreakdownIcon(class_1293 effect) {
        if (effect.method_5579() != MENTAL_BREAKDOWN_EFFECT) {
            return new class_1293(effect);
        }
        return new class_1293(
                MENTAL_BREAKDOWN_EFFECT,
                effect.method_5584(),
                effect.method_5578(),
                effect.method_5591(),
                effect.method_5581(),
                false
        );
    }

    /**
     * A source of type class_8111.field_42347 never defers; otherwise the death is left to vanilla
     * when either hand holds class_1802.field_8288, and the death hook then returns at once
     * without any of the rollback handling.
     */
    private static boolean shouldLetVanillaTotemHandleDeath(class_3222 player, class_1282 source) {
        if (source != null && source.method_49708(class_8111.field_42347)) {
            return false;
        }
        return player.method_6047().method_31574(class_1802.field_8288)
                || player.method_6079().method_31574(class_1802.field_8288);
    }

    /**
     * Outside Subaru mode any victim qualifies; in Subaru mode only the Subaru player receives
     * transferred effects.
     */
    private static boolean shouldTransferMentalBreakdownOnFatalDamage(class_3222 target) {
        return !SUBARU_MODE_MANAGER.isActive() || SUBARU_MODE_MANAGER.isSubaruPlayer(target);
    }

    /**
     * Does nothing outside Subaru mode or without the effect. The -1 duration is treated as 1200
     * before 600 is added, so it becomes 1800. The old instance is removed through
     * clearMentalBreakdown, so the removal runs with the clear flag set, before the longer one is
     * applied.
     */
    private static void extendSubaruMentalBreakdownOnDeath(class_3222 player) {
        if (!SUBARU_MODE_MANAGER.isActive()) {
            return;
        }
        class_1293 effect = player.method_6112(MENTAL_BREAKDOWN_EFFECT);
        if (effect == null) {
            return;
        }
        int currentDuration = effect.method_5584() == -1
                ? SUBARU_MENTAL_BREAKDOWN_INITIAL_DURATION_TICKS
                : Math.max(0, effect.method_5584());
        clearMentalBreakdown(player);
        player.method_6092(new class_1293(
                MENTAL_BREAKDOWN_EFFECT,
                currentDuration + SUBARU_MENTAL_BREAKDOWN_DEATH_EXTENSION_TICKS,
                effect.method_5578(),
                effect.method_5591(),
                effect.method_5581(),
                false
        ));
    }

    public static void onDeathRollbackCompleted(MinecraftServer server, List<class_3222> restoredPlayers, Set<UUID> snapshotSpectatorPlayers) {
        SUBARU_MODE_MANAGER.onDeathRollbackCompleted(server, restoredPlayers, snapshotSpectatorPlayers);
    }

    public static void onSatellaFinalRollbackCompleted(MinecraftServer server) {
        SUBARU_MODE_MANAGER.onSatellaFinalRollbackCompleted(server);
    }

    /**
     * A choice's position in this enum is its id on the wire; byId returns null for anything out
     * of range, e.g. 0 is PRESSURE, 1 is ENCOURAGE, 2 or -1 is null, so reordering the constants
     * changes what clients select.
     */
    public enum SocialInteractionChoice {
        PRESSURE,
        ENCOURAGE;

        public static SocialInteractionChoice byId(int id) {
            SocialInteractionChoice[] values = values();
            return id >= 0 && id < values.length ? values[id] : null;
        }
    }

    /**
     * Sends a class_2770 packet built from the sound ID and category, then plays
     * RELOAD_SOUND_EVENT through method_17356 in the same category at volume and pitch 1.
     */
    public static void playReloadSound(class_3222 player) {
        player.field_13987.method_14364(new class_2770(RELOAD_SOUND_ID, class_3419.field_15250));
        player.method_17356(RELOAD_SOUND_EVENT, class_3419.field_15250, 1.0f, 1.0f);
    }

    /**
     * Repeats the same two steps as playReloadSound for every listed player, using the final
     * rollback sound.
     */
    public static void playSatellaFinalRollbackSound(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            player.field_13987.method_14364(new class_2770(SATELLA_FINAL_ROLLBACK_SOUND_ID, class_3419.field_15250));
            player.method_17356(SATELLA_FINAL_ROLLBACK_SOUND_EVENT, class_3419.field_15250, 1.0f, 1.0f);
        }
    }

    public static void playRollbackFlash(class_3222 player) {
        if (ServerPlayNetworking.canSend(player, ROLLBACK_FLASH_PACKET_ID)) {
            ServerPlayNetworking.send(player, ROLLBACK_FLASH_PACKET_ID, PacketByteBufs.empty());
        }
    }

    /**
     * Zero or negative durations send nothing; the tick count is written as a single varint
     * payload.
     */
    public static void freezeInput(class_3222 player, int ticks) {
        if (ticks <= 0 || !ServerPlayNetworking.canSend(player, FREEZE_INPUT_PACKET_ID)) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(ticks);
        ServerPlayNetworking.send(player, FREEZE_INPUT_PACKET_ID, buf);
    }

    /**
     * Sends the dying player's entity id to each listed player whose method_51469 is the same
     * instance as the player's, skipping those that cannot receive the channel; a player without a
     * server gets nothing.
     */
    public static void resetDeathVisual(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        for (class_3222 receiver : server.method_3760().method_14571()) {
            if (receiver.method_51469() != player.method_51469()
                    || !ServerPlayNetworking.canSend(receiver, DEATH_VISUAL_RESET_PACKET_ID)) {
                continue;
            }

            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(player.method_5628());
            ServerPlayNetworking.send(receiver, DEATH_VISUAL_RESET_PACKET_ID, buf);
        }
    }

    /**
     * The payload is the corpse's entity id, which the receiving client uses to find that entity.
     */
    public static void startCorpseHeadCamera(class_3222 player, SubaruCorpseEntity corpse) {
        if (!ServerPlayNetworking.canSend(player, CORPSE_HEAD_CAMERA_PACKET_ID)) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(corpse.method_5628());
        ServerPlayNetworking.send(player, CORPSE_HEAD_CAMERA_PACKET_ID, buf);
    }

    /**
     * Both sync methods send nothing while the stress system is disabled, so clients keep their
     * last received value; the payload is the raw double stored in PlayerStressData.
     */
    public static void syncSanity(class_3222 player) {
        if (!isStressSystemEnabled(player.method_5682()) || !ServerPlayNetworking.canSend(player, SANITY_SYNC_PACKET_ID)) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.writeDouble(((PlayerStressData) player).returnByDeath$getSanity());
        ServerPlayNetworking.send(player, SANITY_SYNC_PACKET_ID, buf);
    }

    public static void syncStress(class_3222 player) {
        if (!isStressSystemEnabled(player.method_5682()) || !ServerPlayNetworking.canSend(player, STRESS_SYNC_PACKET_ID)) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.writeDouble(((PlayerStressData) player).returnByDeath$getStress());
        ServerPlayNetworking.send(player, STRESS_SYNC_PACKET_ID, buf);
    }

    /**
     * The payload order is boolean active, varint uses, boolean permanentUnlocked, and the client
     * has to read it in that order.
     */
    public static void syncAlAreaStatus(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, AL_AREA_STATUS_SYNC_PACKET_ID)) {
            return;
        }

        AlAreaRollbackManager.AlAreaStatus status = AL_AREA_ROLLBACK_MANAGER.getStatus(player);
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(status.active());
        buf.method_10804(status.uses());
        buf.writeBoolean(status.permanentUnlocked());
        ServerPlayNetworking.send(player, AL_AREA_STATUS_SYNC_PACKET_ID, buf);
    }

    /**
     * Keeps the value from before the write so the private updateMentalBreakdown overload can
     * detect an upward crossing of 100, e.g. 95 plus 10 crosses and costs 30 sanity, while 105
     * plus 10 does not; the stress sync happens last so it carries the stored value.
     */
    public static void changeStress(class_3222 player, double delta) {
        if (!isStressSystemEnabled(player.method_5682())) {
            return;
        }

        PlayerStressData data = (PlayerStressData) player;
        double previousStress = data.returnByDeath$getStress();
        data.returnByDeath$setStress(data.returnByDeath$getStress() + delta);
        updateMentalBreakdown(player, previousStress);
        syncStress(player);
    }

    /**
     * Unlike changeStress, this triggers no breakdown logic; it writes the new sanity and syncs
     * it.
     */
    public static void changeSanity(class_3222 player, double delta) {
        if (!isStressSystemEnabled(player.method_5682())) {
            return;
        }

        PlayerStressData data = (PlayerStressData) player;
        data.returnByDeath$setSanity(data.returnByDeath$getSanity() + delta);
        syncSanity(player);
    }

    /**
     * Level-based check used on join and when the system switches on: it adds the effect whenever
     * stress is at least 100 and the effect is missing, with no sanity penalty, and first
     * normalises any existing instance.
     */
    public static void updateMentalBreakdown(class_3222 player) {
        if (!isStressSystemEnabled(player.method_5682())) {
            clearMentalBreakdown(player);
            clearMentalBreakdownRuntimeState(player);
            return;
        }
        hideMentalBreakdownStatusIcon(player);
        normalizeSubaruMentalBreakdownDuration(player);
        if (((PlayerStressData) player).returnByDeath$getStress() >= MENTAL_BREAKDOWN_STRESS_THRESHOLD
                && !player.method_6059(MENTAL_BREAKDOWN_EFFECT)) {
            player.method_6092(new class_1293(
                    MENTAL_BREAKDOWN_EFFECT,
                    getInitialMentalBreakdownDuration(player),
                    0,
                    false,
                    false,
                    false
            ));
        }
    }

    /**
     * Edge-triggered variant: it returns unless previous stress was below 100 and current stress
     * is at least 100. On that crossing it takes 30 sanity and applies the effect without checking
     * whether one is already present.
     */
    private static void updateMentalBreakdown(class_3222 player, double previousStress) {
        if (!isStressSystemEnabled(player.method_5682())) {
            clearMentalBreakdown(player);
            clearMentalBreakdownRuntimeState(player);
            return;
        }
        hideMentalBreakdownStatusIcon(player);
        normalizeSubaruMentalBreakdownDuration(player);
        PlayerStressData data = (PlayerStressData) player;
        if (previousStress >= MENTAL_BREAKDOWN_STRESS_THRESHOLD
                || data.returnByDeath$getStress() < MENTAL_BREAKDOWN_STRESS_THRESHOLD) {
            return;
        }

        changeSanity(player, -MENTAL_BREAKDOWN_SANITY_LOSS);
        player.method_6092(new class_1293(
                MENTAL_BREAKDOWN_EFFECT,
                getInitialMentalBreakdownDuration(player),
                0,
                false,
                false,
                false
        ));
    }

    /**
     * Replaces a present breakdown effect with copyWithHiddenMentalBreakdownIcon's copy; without
     * the effect it does nothing.
     */
    private static void hideMentalBreakdownStatusIcon(class_3222 player) {
        class_1293 effect = player.method_6112(MENTAL_BREAKDOWN_EFFECT);
        if (effect != null) {
            player.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
        }
    }

    /**
     * The -1 returned outside Subaru mode is the same value that
     * normalizeSubaruMentalBreakdownDuration and extendSubaruMentalBreakdownOnDeath test for.
     */
    private static int getInitialMentalBreakdownDuration(class_3222 player) {
        // Subaru Mode uses a finite duration; otherwise the effect lasts indefinitely.
        return SUBARU_MODE_MANAGER.isActive() ? SUBARU_MENTAL_BREAKDOWN_INITIAL_DURATION_TICKS : -1;
    }

    /**
     * Converts a -1 duration to 1200 ticks while Subaru mode is active, so effects applied before
     * the mode turned on become finite; finite durations are left untouched. It runs on every
     * updateMentalBreakdown call and every tick of tickMentalBreakdowns.
     */
    private static void normalizeSubaruMentalBreakdownDuration(class_3222 player) {
        if (!SUBARU_MODE_MANAGER.isActive()) {
            return;
        }
        class_1293 effect = player.method_6112(MENTAL_BREAKDOWN_EFFECT);
        if (effect == null || effect.method_5584() != -1) {
            return;
        }
        clearMentalBreakdown(player);
        player.method_6092(new class_1293(
                MENTAL_BREAKDOWN_EFFECT,
                SUBARU_MENTAL_BREAKDOWN_INITIAL_DURATION_TICKS,
                effect.method_5578(),
                effect.method_5591(),
                effect.method_5581(),
                false
        ));
    }

    /**
     * A bonus of zero or less returns the base unchanged and leaves the map entry; a positive
     * bonus is removed, so it applies to one increase only, e.g. base 20 with bonus 1.0 returns
     * 40.
     */
    public static double consumeDeathRollbackStressIncrease(class_3222 player, double baseIncrease) {
        double bonus = PENDING_LANGUAGE_PRESSURE_BONUSES.getOrDefault(player.method_5667(), 0.0D);
        if (bonus <= 0.0D) {
            return baseIncrease;
        }

        PENDING_LANGUAGE_PRESSURE_BONUSES.remove(player.method_5667());
        return baseIncrease * (1.0D + bonus);
    }

    /**
     * The set entry is consumed by remove, so this applies once per release and returns false
     * otherwise. Stress is written directly rather than through changeStress, so no crossing logic
     * runs, and any pending pressure bonus is discarded.
     */
    public static boolean applyPendingEncouragementReleaseStressReset(class_3222 player) {
        if (!PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.remove(player.method_5667())) {
            return false;
        }

        PENDING_LANGUAGE_PRESSURE_BONUSES.remove(player.method_5667());
        ((PlayerStressData) player).returnByDeath$setStress(ENCOURAGEMENT_RELEASE_TARGET_STRESS);
        clearMentalBreakdown(player);
        clearMentalBreakdownRuntimeState(player);
        syncStress(player);
        return true;
    }

    public static boolean canClearWitchFragrance() {
        return Boolean.TRUE.equals(WITCH_FRAGRANCE_CLEAR_ALLOWED.get());
    }

    public static boolean canClearMentalBreakdown() {
        return Boolean.TRUE.equals(MENTAL_BREAKDOWN_CLEAR_ALLOWED.get());
    }

    public static boolean isWitchFragranceExtraSpawnPass() {
        return Boolean.TRUE.equals(WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.get());
    }

    /**
     * Sets the extra-spawn flag just for the duration of action and restores the prior value in
     * finally, so a nested call or a thrown exception leaves the outer pass's flag intact.
     */
    public static void runWitchFragranceExtraSpawnPass(Runnable action) {
        boolean previous = isWitchFragranceExtraSpawnPass();
        WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.set(true);
        try {
            action.run();
        } finally {
            WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.set(previous);
        }
    }

    /**
     * Both clear helpers return method_6016's result and wrap it in the thread-local flag read by
     * canClearWitchFragrance or canClearMentalBreakdown.
     */
    public static boolean clearWitchFragrance(class_3222 player) {
        boolean previous = canClearWitchFragrance();
        WITCH_FRAGRANCE_CLEAR_ALLOWED.set(true);
        try {
            return player.method_6016(WITCH_FRAGRANCE_EFFECT);
        } finally {
            WITCH_FRAGRANCE_CLEAR_ALLOWED.set(previous);
        }
    }

    public static boolean clearMentalBreakdown(class_3222 player) {
        boolean previous = canClearMentalBreakdown();
        MENTAL_BREAKDOWN_CLEAR_ALLOWED.set(true);
        try {
            return player.method_6016(MENTAL_BREAKDOWN_EFFECT);
        } finally {
            MENTAL_BREAKDOWN_CLEAR_ALLOWED.set(previous);
        }
    }

    /**
     * Replays the pending transfer state once, since each entry is removed as it is read. Losses
     * are removed first; a pending full clear then wipes every negative effect and drops the
     * gains, otherwise each recorded gain except witch fragrance is applied as a fresh copy.
     */
    public static void applyPendingTransferredNegativeEffects(class_3222 player) {
        UUID playerUuid = player.method_5667();
        boolean clearAllNegative = PENDING_ALL_NEGATIVE_STATUS_CLEARS.remove(playerUuid);
        List<class_1291> losses = PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.remove(playerUuid);
        if (losses != null) {
            for (class_1291 effect : losses) {
                removeNegativeStatusEffect(player, effect);
            }
        }
        if (clearAllNegative) {
            clearAllNegativeStatusEffects(player);
            PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
            return;
        }

        List<class_1293> gains = PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
        if (gains == null) {
            return;
        }
        for (class_1293 effect : gains) {
            if (effect.method_5579() != WITCH_FRAGRANCE_EFFECT) {
                player.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
            }
        }
    }

    /**
     * Also drops pending gains so a later replay cannot reapply effects that the release just
     * cleared.
     */
    private static void scheduleAllNegativeStatusClear(class_3222 player) {
        UUID playerUuid = player.method_5667();
        PENDING_ALL_NEGATIVE_STATUS_CLEARS.add(playerUuid);
        PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
    }

    /**
     * Collects the effect types first and removes them afterwards, so the removal loop never runs
     * over the collection returned by method_6026.
     */
    private static void clearAllNegativeStatusEffects(class_3222 player) {
        for (class_1291 effect : collectNegativeStatusEffects(player)) {
            removeNegativeStatusEffect(player, effect);
        }
    }

    /**
     * Picks every active effect whose method_18792 category is class_4081.field_18272, excluding
     * witch fragrance.
     */
    private static List<class_1291> collectNegativeStatusEffects(class_3222 player) {
        List<class_1291> effects = new ArrayList<>();
        for (class_1293 effect : player.method_6026()) {
            class_1291 type = effect.method_5579();
            if (type != WITCH_FRAGRANCE_EFFECT && type.method_18792() == class_4081.field_18272) {
                effects.add(type);
            }
        }
        return effects;
    }

    /**
     * Repeats the category and witch fragrance checks so a caller cannot remove the wrong effect;
     * the breakdown effect goes through clearMentalBreakdown so the clear flag is set.
     */
    private static void removeNegativeStatusEffect(class_3222 player, class_1291 effect) {
        if (effect == WITCH_FRAGRANCE_EFFECT || effect.method_18792() != class_4081.field_18272) {
            return;
        }
        if (effect == MENTAL_BREAKDOWN_EFFECT) {
            clearMentalBreakdown(player);
        } else {
            player.method_6016(effect);
        }
    }

    @Override
    public void onInitialize() {
        // Registers the instances built in the static initialisers; anything compared by identity
        // elsewhere in the class has to be the object registered here.
        class_2378.method_10230(class_7923.field_41177, SUBARU_CORPSE_ENTITY_ID, SUBARU_CORPSE_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41177, SUBARU_CORPSE_HEAD_ENTITY_ID, SUBARU_CORPSE_HEAD_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41172, RELOAD_SOUND_ID, RELOAD_SOUND_EVENT);
        class_2378.method_10230(class_7923.field_41172, SATELLA_FINAL_ROLLBACK_SOUND_ID, SATELLA_FINAL_ROLLBACK_SOUND_EVENT);
        class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_EFFECT_ID, WITCH_FRAGRANCE_EFFECT);
        class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_LURE_EFFECT_ID, WITCH_FRAGRANCE_LURE_EFFECT);
        class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_POWER_EFFECT_ID, WITCH_FRAGRANCE_POWER_EFFECT);
        class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_RESISTANCE_EFFECT_ID, WITCH_FRAGRANCE_RESISTANCE_EFFECT);
        class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_SPEED_EFFECT_ID, WITCH_FRAGRANCE_SPEED_EFFECT);
        class_2378.method_10230(class_7923.field_41174, MENTAL_BREAKDOWN_EFFECT_ID, MENTAL_BREAKDOWN_EFFECT);
        // The corpse animation config is loaded here and again when each server starts.
        CorpseAnimationSelector.ensureConfigLoaded();

        // This runs off the server thread. Deselection and a valid choice are both applied on the
        // server thread, in the order the packets arrived.
        ServerPlayNetworking.registerGlobalReceiver(SOCIAL_CHOICE_PACKET_ID, (server, player, handler, buf, responseSender) -> {
            // An unknown id or a disabled stress system clears the stored choice, so a client can
            // deselect by sending any out-of-range id such as -1.
            SocialInteractionChoice choice = SocialInteractionChoice.byId(buf.method_10816());
            if (choice == null || !isStressSystemEnabled(server)) {
                server.execute(() -> SELECTED_SOCIAL_CHOICES.remove(player.method_5667()));
                return;
            }
            server.execute(() -> SELECTED_SOCIAL_CHOICES.put(player.method_5667(), choice));
        });

        // The boolean is read before any check so the buffer is consumed; when disabled, the entry
        // is removed directly on the network thread, which the concurrent map tolerates. The
        // stored tick is server.method_3780(), the same counter hasManualMovementInput compares
        // against.
        ServerPlayNetworking.registerGlobalReceiver(MANUAL_MOVEMENT_INPUT_PACKET_ID, (server, player, handler, buf, responseSender) -> {
            boolean active = buf.readBoolean();
            if (!isStressSystemEnabled(server)) {
                MANUAL_MOVEMENT_INPUTS.remove(player.method_5667());
                return;
            }
            server.execute(() -> MANUAL_MOVEMENT_INPUTS.put(
                    player.method_5667(),
                    new ManualMovementInputState(active, server.method_3780())
            ));
        });

        // The toggle is handed to the server thread; the packet body is not read.
        ServerPlayNetworking.registerGlobalReceiver(AL_AREA_TOGGLE_PACKET_ID, (server, player, handler, buf, responseSender) -> {
            server.execute(() -> AL_AREA_ROLLBACK_MANAGER.toggleArea(player));
        });

        // Skips everything when handler.field_14140 is null. A disabled stress system clears the
        // breakdown instead of syncing, and the area status is synced before the area manager's
        // own join handling.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (handler.field_14140 != null) {
                SNAPSHOT_MANAGER.onPlayerJoin(handler.field_14140);
                if (isStressSystemEnabled(server)) {
                    updateMentalBreakdown(handler.field_14140);
                    syncStress(handler.field_14140);
                    syncSanity(handler.field_14140);
                } else {
                    clearMentalBreakdown(handler.field_14140);
                    clearMentalBreakdownRuntimeState(handler.field_14140);
                }
                syncAlAreaStatus(handler.field_14140);
                AL_AREA_ROLLBACK_MANAGER.onPlayerJoin(handler.field_14140);
                SUBARU_MODE_MANAGER.onPlayerJoin(handler.field_14140);
            }
        });

        // Returns true in every case, so this hook never blocks the time reset; it just notifies
        // the snapshot manager.
        EntitySleepEvents.ALLOW_RESETTING_TIME.register(player -> {
            if (player instanceof class_3222 serverPlayer) {
                SNAPSHOT_MANAGER.onSleepTimeResetAllowed(serverPlayer);
            }
            return true;
        });

        // Calls onBedBlockUsed for main-hand uses by a player that fails method_7325 on a block in
        // tag class_3481.field_16443. It returns class_1269.field_5811 whether or not the hook
        // ran.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (hand == class_1268.field_5808
                    && player instanceof class_3222 serverPlayer
                    && !serverPlayer.method_7325()
                    && world.method_8320(hitResult.method_17777()).method_26164(class_3481.field_16443)) {
                SNAPSHOT_MANAGER.onBedBlockUsed(serverPlayer);
            }
            return class_1269.field_5811;
        });

        // Each failed guard returns class_1269.field_5811. Actions need the caster to hold nothing
        // in method_6047, to target another player within range, and to have a stored choice. A
        // debounced repeat returns field_5812 without applying anything; otherwise the result
        // depends on whether the action succeeded.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.method_8608() || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 caster)) {
                return class_1269.field_5811;
            }
            if (!(entity instanceof class_3222 target)) {
                return class_1269.field_5811;
            }
            if (!isStressSystemEnabled(caster.method_5682())) {
                return class_1269.field_5811;
            }
            if (caster == target || caster.method_7325() || !caster.method_6047().method_7960()) {
                return class_1269.field_5811;
            }

            SocialInteractionChoice choice = SELECTED_SOCIAL_CHOICES.get(caster.method_5667());
            if (choice == null) {
                return class_1269.field_5811;
            }
            if (caster.method_5858(target) > SOCIAL_INTERACTION_RANGE_SQUARED) {
                return class_1269.field_5811;
            }
            if (isDuplicateSocialInteraction(caster, target, choice)) {
                return class_1269.field_5812;
            }

            return applySocialInteraction(caster, target, choice) ? class_1269.field_5812 : class_1269.field_5814;
        });

        // The checks run in order: a totem-eligible death is left alone; otherwise the Subaru
        // extension and the effect transfer run before any manager decides, so both take effect
        // even if the death is then cancelled. The first manager that returns true cancels the
        // death, and non-players are never intercepted.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof class_3222 player) {
                if (shouldLetVanillaTotemHandleDeath(player, source)) {
                    return true;
                }
                extendSubaruMentalBreakdownOnDeath(player);
                if (source.method_49708(MENTAL_BREAKDOWN_DAMAGE_TYPE)
                        && source.method_5529() instanceof class_3222 attacker
                        && shouldTransferMentalBreakdownOnFatalDamage(player)) {
                    transferNegativeEffectsOnMentalBreakdownKill(attacker, player);
                }
                if (AL_AREA_ROLLBACK_MANAGER.onAllowDeath(player)) {
                    return false;
                }
                if (SUBARU_MODE_MANAGER.onAllowDeath(player, source)) {
                    return false;
                }
                return SNAPSHOT_MANAGER.onAllowDeath(player);
            }
            return true;
        });

        // The config is reloaded before the managers start so they see current settings.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            ReturnByDeathServerConfig.reload();
            CorpseAnimationSelector.ensureConfigLoaded();
            SNAPSHOT_MANAGER.onServerStarted(server);
            SUBARU_MODE_MANAGER.onServerStarted(server);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(SNAPSHOT_MANAGER::onServerStopping);
        // Besides stopping the managers, this empties every static map and resets the edge flag,
        // so the next server starts from a clean state.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SNAPSHOT_MANAGER.onServerStopped(server);
            SUBARU_MODE_MANAGER.onServerStopped(server);
            AL_AREA_ROLLBACK_MANAGER.clear();
            clearSocialInteractionState();
            stressSystemEnabledLastTick = false;
        });
        // The managers tick before the stress system. On the tick the system becomes enabled, e.g.
        // when a second player joins, every player gets a level-based breakdown check; every
        // disabled tick clears all stress state.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            AL_AREA_ROLLBACK_MANAGER.onEndServerTick(server);
            SNAPSHOT_MANAGER.onEndServerTick(server);
            SUBARU_MODE_MANAGER.onEndServerTick(server);
            boolean stressSystemEnabled = isStressSystemEnabled(server);
            if (stressSystemEnabled) {
                if (!stressSystemEnabledLastTick) {
                    for (class_3222 player : server.method_3760().method_14571()) {
                        updateMentalBreakdown(player);
                    }
                }
                tickMentalBreakdowns(server);
            } else {
                clearDisabledStressSystem(server);
            }
            stressSystemEnabledLastTick = stressSystemEnabled;
        });

        // None of these literals set a permission requirement; the area delete and config reload
        // handlers check the sender themselves. The sanity and stress commands accept non-negative
        // amounts, and the literal chosen decides the sign applied.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("save_load")
                    .executes(context -> SNAPSHOT_MANAGER.saveLatestSnapshotCommand(context.getSource())));

            dispatcher.register(class_2170.method_9247("load_save")
                    .executes(context -> SNAPSHOT_MANAGER.loadSnapshotCommand(context.getSource())));

            dispatcher.register(class_2170.method_9247("clear_majo")
                    .executes(context -> SNAPSHOT_MANAGER.clearMajoCommand(context.getSource().method_9207())));

            dispatcher.register(class_2170.method_9247("dmg_reason")
                    .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0))
                            .executes(context -> changeSanityCommand(context.getSource().method_9207(), -DoubleArgumentType.getDouble(context, "amount")))));

            dispatcher.register(class_2170.method_9247("heal_reason")
                    .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0))
                            .executes(context -> changeSanityCommand(context.getSource().method_9207(), DoubleArgumentType.getDouble(context, "amount")))));

            dispatcher.register(class_2170.method_9247("add_stress")
                    .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0))
                            .executes(context -> changeStressCommand(context.getSource().method_9207(), DoubleArgumentType.getDouble(context, "amount")))));

            dispatcher.register(class_2170.method_9247("del_stress")
                    .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0))
                            .executes(context -> changeStressCommand(context.getSource().method_9207(), -DoubleArgumentType.getDouble(context, "amount")))));

            dispatcher.register(class_2170.method_9247("AI_delete")
                    .executes(context -> deleteAllAlAreaRollbackCommand(context.getSource())));

            dispatcher.register(class_2170.method_9247("Restart_RBD")
                    .executes(context -> reloadConfigCommand(context.getSource())));

            dispatcher.register(class_2170.method_9247("Subaru_mode")
                    .then(class_2170.method_9247("on")
                            .executes(context -> SUBARU_MODE_MANAGER.setModeCommand(context.getSource(), true)))
                    .then(class_2170.method_9247("off")
                            .executes(context -> SUBARU_MODE_MANAGER.setModeCommand(context.getSource(), false))));
        });
    }

    /**
     * The switch covers both constants, so adding a choice requires a new case here.
     */
    private static boolean applySocialInteraction(class_3222 caster, class_3222 target, SocialInteractionChoice choice) {
        return switch (choice) {
            case PRESSURE -> applyLanguagePressure(caster, target);
            case ENCOURAGE -> applyEncourage(caster, target);
        };
    }

    /**
     * Only a non-duplicate refreshes the record, so a steady stream does not extend the window,
     * e.g. uses at 0, 100 and 200 ms: 100 is a repeat, and 200 is new because 200 − 0 ≥ 150. The
     * record is written before the action runs, so a failed action still counts.
     */
    private static boolean isDuplicateSocialInteraction(class_3222 caster, class_3222 target, SocialInteractionChoice choice) {
        long now = System.currentTimeMillis();
        UUID casterUuid = caster.method_5667();
        LastSocialInteraction previous = LAST_SOCIAL_INTERACTIONS.get(casterUuid);
        if (previous != null
                && previous.targetUuid().equals(target.method_5667())
                && previous.choice() == choice
                && now - previous.timeMillis() < SOCIAL_INTERACTION_DEBOUNCE_MILLIS) {
            return true;
        }

        LAST_SOCIAL_INTERACTIONS.put(casterUuid, new LastSocialInteraction(target.method_5667(), choice, now));
        return false;
    }

    /**
     * The cast limit is tracked on the caster's data but its size depends on the target. A refused
     * cast adds no bonus and reports the cap, while a success adds to the target's pending bonus
     * with Double::sum, so stacks accumulate until the next rollback consumes them.
     */
    private static boolean applyLanguagePressure(class_3222 caster, class_3222 target) {
        boolean targetIsSubaru = SUBARU_MODE_MANAGER.isSubaruPlayer(target);
        int maxCasts = targetIsSubaru ? LANGUAGE_PRESSURE_SUBARU_MAX_CASTS : LANGUAGE_PRESSURE_MAX_CASTS;
        if (!((PlayerStressData) caster).returnByDeath$tryRecordLanguagePressureCast(
                System.currentTimeMillis(),
                LANGUAGE_PRESSURE_WINDOW_MILLIS,
                maxCasts
        )) {
            ServerMessages.sendActionBar(caster, ServerMessages.Key.LANGUAGE_PRESSURE_LIMIT, maxCasts);
            return false;
        }

        double bonus = targetIsSubaru ? LANGUAGE_PRESSURE_SUBARU_BONUS_PER_STACK : LANGUAGE_PRESSURE_BONUS_PER_STACK;
        PENDING_LANGUAGE_PRESSURE_BONUSES.merge(target.method_5667(), bonus, Double::sum);

        spawnLanguagePressureParticles(target);
        ServerMessages.sendActionBar(caster, ServerMessages.Key.LANGUAGE_PRESSURE_CASTER);
        ServerMessages.sendActionBar(target, ServerMessages.Key.LANGUAGE_PRESSURE_TARGET);
        return true;
    }

    /**
     * A target in breakdown gets a release instead. Otherwise the discount is read before the use
     * is recorded, so successive uses give 10, 7, 4, then 1; the fifth gives 0, skips the stat
     * changes but still shows 0.0.
     */
    private static boolean applyEncourage(class_3222 caster, class_3222 target) {
        if (target.method_6059(MENTAL_BREAKDOWN_EFFECT)) {
            return applyEncouragementRelease(caster, target);
        }

        long now = System.currentTimeMillis();
        EncourageDiminishing diminishing = ENCOURAGE_DIMINISHING.computeIfAbsent(target.method_5667(), ignored -> new EncourageDiminishing());
        double amount = ENCOURAGE_BASE_AMOUNT * (1.0D - diminishing.getDiscount(now));
        diminishing.recordUse(now);

        if (amount > 0.0D) {
            changeSanity(target, amount);
            changeStress(target, -amount);
        }

        spawnEncourageParticles(target);
        String formattedAmount = ServerMessages.oneDecimal(amount);
        ServerMessages.sendActionBar(caster, ServerMessages.Key.ENCOURAGE_CASTER, formattedAmount);
        ServerMessages.sendActionBar(target, ServerMessages.Key.ENCOURAGE_TARGET, formattedAmount, formattedAmount);
        return true;
    }

    /**
     * A dead target fails. Both players' negative effects are cleared now and marked for clearing
     * again at the next replay, and the stress reset flag is set before the hit so it is in place
     * when the death is handled. field_6008 is zeroed before the hit, as in
     * tryMentalBreakdownAttack.
     */
    private static boolean applyEncouragementRelease(class_3222 caster, class_3222 target) {
        if (!target.method_5805()) {
            return false;
        }

        // Negative effects are cleared right away; the stress reset is applied later, when the death is handled.
        scheduleAllNegativeStatusClear(caster);
        scheduleAllNegativeStatusClear(target);
        clearAllNegativeStatusEffects(caster);
        clearAllNegativeStatusEffects(target);
        clearMentalBreakdownRuntimeState(caster);
        clearMentalBreakdownRuntimeState(target);
        PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.add(target.method_5667());

        spawnEncourageParticles(target);
        ServerMessages.sendActionBar(caster, ServerMessages.Key.ENCOURAGEMENT_RELEASE_CASTER);
        ServerMessages.sendActionBar(target, ServerMessages.Key.ENCOURAGEMENT_RELEASE_TARGET);
        target.field_6008 = 0;
        target.method_5643(createEncouragementReleaseDamageSource(caster), Float.MAX_VALUE);
        return true;
    }

    /**
     * Clears only the cooldown and last-position entries; the effect itself and any manual input
     * entry are left alone.
     */
    private static void clearMentalBreakdownRuntimeState(class_3222 player) {
        MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.remove(player.method_5667());
        MENTAL_BREAKDOWN_LAST_POSITIONS.remove(player.method_5667());
    }

    /**
     * The particle burst is centred on the target's x and z, 60% of method_17682 above
     * method_23318; the encourage burst below sits 0.25 above the full method_17682.
     */
    private static void spawnLanguagePressureParticles(class_3222 target) {
        target.method_51469().method_14199(
                class_2398.field_11249,
                target.method_23317(),
                target.method_23318() + target.method_17682() * 0.6D,
                target.method_23321(),
                28,
                0.35D,
                0.45D,
                0.35D,
                0.02D
        );
    }

    private static void spawnEncourageParticles(class_3222 target) {
        target.method_51469().method_14199(
                class_2398.field_11201,
                target.method_23317(),
                target.method_23318() + target.method_17682() + 0.25D,
                target.method_23321(),
                8,
                0.45D,
                0.25D,
                0.45D,
                0.02D
        );
    }

    /**
     * Empties every static map but leaves the managers and the stress and sanity values stored on
     * players untouched.
     */
    private static void clearSocialInteractionState() {
        SELECTED_SOCIAL_CHOICES.clear();
        PENDING_LANGUAGE_PRESSURE_BONUSES.clear();
        ENCOURAGE_DIMINISHING.clear();
        LAST_SOCIAL_INTERACTIONS.clear();
        MANUAL_MOVEMENT_INPUTS.clear();
        MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.clear();
        MENTAL_BREAKDOWN_LAST_POSITIONS.clear();
        PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.clear();
        PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.clear();
        PENDING_ALL_NEGATIVE_STATUS_CLEARS.clear();
        PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.clear();
    }

    /**
     * Runs every tick while the system is disabled, so an effect added by any path is removed
     * again within a tick.
     */
    private static void clearDisabledStressSystem(MinecraftServer server) {
        clearSocialInteractionState();
        for (class_3222 player : server.method_3760().method_14571()) {
            clearMentalBreakdown(player);
            clearMentalBreakdownRuntimeState(player);
        }
    }

    /**
     * Players that fail method_5805, pass method_7325 or lack the effect lose their runtime state.
     * Each remaining player drains sanity for movement, then is steered toward the nearest target
     * unless manual input is current, and attacks when within range.
     */
    private static void tickMentalBreakdowns(MinecraftServer server) {
        int serverTick = server.method_3780();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!player.method_5805()
                    || player.method_7325()
                    || !player.method_6059(MENTAL_BREAKDOWN_EFFECT)) {
                MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.remove(player.method_5667());
                MENTAL_BREAKDOWN_LAST_POSITIONS.remove(player.method_5667());
                continue;
            }
            normalizeSubaruMentalBreakdownDuration(player);
            drainMentalBreakdownMovementSanity(player);

            class_3222 target = findNearestMentalBreakdownTarget(player);
            if (target == null) {
                continue;
            }

            if (!hasManualMovementInput(player, serverTick)) {
                moveMentalBreakdownPlayerToward(player, target);
            }
            if (player.method_5858(target) <= MENTAL_BREAKDOWN_ATTACK_RANGE_SQUARED) {
                tryMentalBreakdownAttack(player, target, serverTick);
            }
        }
    }

    /**
     * put stores the current position and returns the previous one; the first tick or a dimension
     * change drains nothing. A 0.2-block step (0.04 squared) costs 0.1 sanity, while a 3-block
     * jump (9 > 4) is ignored. Movement caused by the steering counts as well.
     */
    private static void drainMentalBreakdownMovementSanity(class_3222 player) {
        UUID playerUuid = player.method_5667();
        MentalBreakdownMovementSnapshot previous = MENTAL_BREAKDOWN_LAST_POSITIONS.put(
                playerUuid,
                new MentalBreakdownMovementSnapshot(player.method_37908().method_27983(), player.method_19538())
        );
        if (previous == null || previous.dimension() != player.method_37908().method_27983()) {
            return;
        }

        class_243 currentPos = player.method_19538();
        double deltaX = currentPos.field_1352 - previous.position().field_1352;
        double deltaZ = currentPos.field_1350 - previous.position().field_1350;
        double horizontalDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        if (horizontalDistanceSquared < MENTAL_BREAKDOWN_MOVEMENT_MIN_DISTANCE_SQUARED
                || horizontalDistanceSquared > MENTAL_BREAKDOWN_MOVEMENT_MAX_DISTANCE_SQUARED) {
            return;
        }

        changeSanity(player, -MENTAL_BREAKDOWN_MOVEMENT_SANITY_LOSS);
    }

    /**
     * Starting from the 24-block squared limit means nothing farther is chosen. Candidates come
     * from the player's own world and must pass method_5805 and fail method_7325 and method_7337.
     * Using <= makes a later candidate win a tie.
     */
    private static class_3222 findNearestMentalBreakdownTarget(class_3222 player) {
        class_3222 nearestTarget = null;
        double nearestDistanceSquared = MENTAL_BREAKDOWN_TARGET_RANGE_SQUARED;

        for (class_3222 candidate : player.method_51469().method_18456()) {
            if (candidate == player
                    || !candidate.method_5805()
                    || candidate.method_7325()
                    || candidate.method_7337()) {
                continue;
            }

            double distanceSquared = player.method_5858(candidate);
            if (distanceSquared <= nearestDistanceSquared) {
                nearestDistanceSquared = distanceSquared;
                nearestTarget = candidate;
            }
        }
        return nearestTarget;
    }

    /**
     * Input stored at tick 100 still counts at tick 110 but not at 111, so a client that stops
     * sending falls back to automatic steering.
     */
    private static boolean hasManualMovementInput(class_3222 player, int serverTick) {
        ManualMovementInputState state = MANUAL_MOVEMENT_INPUTS.get(player.method_5667());
        return state != null
                && state.active()
                && serverTick - state.updatedTick() <= MENTAL_BREAKDOWN_MANUAL_INPUT_TIMEOUT_TICKS;
    }

    /**
     * Steers on the horizontal plane and keeps the current vertical velocity. A horizontal gap
     * under 0.2 blocks (squared 0.04) is left alone, so method_1029 is not applied to a near-zero
     * vector.
     */
    private static void moveMentalBreakdownPlayerToward(class_3222 player, class_3222 target) {
        class_243 delta = target.method_19538().method_1020(player.method_19538());
        class_243 horizontalDelta = new class_243(delta.field_1352, 0.0D, delta.field_1350);
        if (horizontalDelta.method_1027() < 0.04D) {
            return;
        }

        class_243 direction = horizontalDelta.method_1029();
        class_243 currentVelocity = player.method_18798();
        player.method_18800(direction.field_1352 * MENTAL_BREAKDOWN_MOVE_SPEED, currentVelocity.field_1351, direction.field_1350 * MENTAL_BREAKDOWN_MOVE_SPEED);
        player.field_6037 = true;
    }

    /**
     * The cooldown is written before the hit, so the next attack can land 20 ticks later, e.g. at
     * 120 after an attack on 100; damage comes from calculateMentalBreakdownDamage.
     */
    private static void tryMentalBreakdownAttack(class_3222 attacker, class_3222 target, int serverTick) {
        int nextAttackTick = MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.getOrDefault(attacker.method_5667(), 0);
        if (serverTick < nextAttackTick) {
            return;
        }

        MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.put(attacker.method_5667(), serverTick + MENTAL_BREAKDOWN_ATTACK_COOLDOWN_TICKS);
        target.field_6008 = 0;
        target.method_5643(createMentalBreakdownDamageSource(attacker), calculateMentalBreakdownDamage(attacker));
    }

    /**
     * Effects are gathered before any are removed, and nothing happens when the attacker has none.
     * The target receives them at once, and both lists are also appended to the pending maps so
     * applyPendingTransferredNegativeEffects can replay them later.
     */
    private static void transferNegativeEffectsOnMentalBreakdownKill(class_3222 attacker, class_3222 target) {
        List<class_1293> transferredEffects = new ArrayList<>();
        List<class_1291> removedEffects = new ArrayList<>();
        for (class_1293 effect : attacker.method_6026()) {
            class_1291 type = effect.method_5579();
            if (type == WITCH_FRAGRANCE_EFFECT || type.method_18792() != class_4081.field_18272) {
                continue;
            }
            transferredEffects.add(copyNegativeTransferEffectForTarget(target, effect));
            removedEffects.add(type);
        }

        if (transferredEffects.isEmpty()) {
            return;
        }

        for (class_1291 type : removedEffects) {
            removeNegativeStatusEffect(attacker, type);
        }
        for (class_1293 effect : transferredEffects) {
            target.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
        }

        appendPendingNegativeStatusTransferLosses(attacker.method_5667(), removedEffects);
        appendPendingNegativeStatusTransferGains(target.method_5667(), transferredEffects);
    }

    /**
     * Builds a new list inside compute instead of mutating the stored one, so losses from several
     * kills accumulate without sharing a list already handed out.
     */
    private static void appendPendingNegativeStatusTransferLosses(UUID playerUuid, List<class_1291> effects) {
        PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.compute(playerUuid, (uuid, existing) -> {
            List<class_1291> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            updated.addAll(effects);
            return updated;
        });
    }

    /**
     * In Subaru mode a breakdown effect gets a finite duration: -1 becomes 1200 and anything else
     * is raised to at least 1, so 0 becomes 1. Other effects get
     * copyWithHiddenMentalBreakdownIcon's copy.
     */
    private static class_1293 copyNegativeTransferEffectForTarget(class_3222 target, class_1293 effect) {
        if (effect.method_5579() == MENTAL_BREAKDOWN_EFFECT && SUBARU_MODE_MANAGER.isActive()) {
            int duration = effect.method_5584() == -1 ? SUBARU_MENTAL_BREAKDOWN_INITIAL_DURATION_TICKS : Math.max(1, effect.method_5584());
            return new class_1293(
                    MENTAL_BREAKDOWN_EFFECT,
                    duration,
                    effect.method_5578(),
                    effect.method_5591(),
                    effect.method_5581(),
                    false
            );
        }
        return copyWithHiddenMentalBreakdownIcon(effect);
    }

    /**
     * Stores separate copies so the pending instances are not the ones already applied to the
     * target.
     */
    private static void appendPendingNegativeStatusTransferGains(UUID playerUuid, List<class_1293> effects) {
        PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.compute(playerUuid, (uuid, existing) -> {
            List<class_1293> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            for (class_1293 effect : effects) {
                updated.add(copyWithHiddenMentalBreakdownIcon(effect));
            }
            return updated;
        });
    }

    /**
     * The damage type is looked up in the registry of the attacker's world, and the attacker is
     * passed as both the direct and the attributing entity, which is what method_5529 returns in
     * the death hook.
     */
    private static class_1282 createMentalBreakdownDamageSource(class_3222 attacker) {
        return new class_1282(
                attacker.method_51469()
                        .method_30349()
                        .method_30530(class_7924.field_42534)
                        .method_40290(MENTAL_BREAKDOWN_DAMAGE_TYPE),
                attacker,
                attacker
        );
    }

    private static class_1282 createEncouragementReleaseDamageSource(class_3222 attacker) {
        return new class_1282(
                attacker.method_51469()
                        .method_30349()
                        .method_30530(class_7924.field_42534)
                        .method_40290(ENCOURAGEMENT_RELEASE_DAMAGE_TYPE),
                attacker,
                attacker
        );
    }

    /**
     * Damage is 5 × (1 + missing sanity / 100), with missing sanity floored at 0: sanity 100 or
     * more gives 5, 40 gives 8, and −20 gives 11.
     */
    private static float calculateMentalBreakdownDamage(class_3222 attacker) {
        double sanity = ((PlayerStressData) attacker).returnByDeath$getSanity();
        double missingSanityPercent = Math.max(0.0D, 100.0D - sanity);
        return (float) (MENTAL_BREAKDOWN_BASE_DAMAGE * (1.0D + missingSanityPercent / 100.0D));
    }

    /**
     * Returns 0 while disabled, otherwise 1. The after value is read back rather than computed as
     * before plus delta, so the message shows whatever the setter stored.
     */
    private static int changeStressCommand(class_3222 player, double delta) {
        if (!isStressSystemEnabled(player.method_5682())) {
            player.method_5671().method_9226(() -> ServerMessages.text(ServerMessages.Key.STRESS_SYSTEM_DISABLED), false);
            return 0;
        }

        PlayerStressData data = (PlayerStressData) player;
        double before = data.returnByDeath$getStress();
        changeStress(player, delta);
        double after = data.returnByDeath$getStress();
        player.method_5671().method_9226(() -> ServerMessages.text(
                ServerMessages.Key.STRESS_VALUE_CHANGED,
                ServerMessages.oneDecimal(before),
                ServerMessages.oneDecimal(after)
        ), false);
        return 1;
    }

    private static int changeSanityCommand(class_3222 player, double delta) {
        if (!isStressSystemEnabled(player.method_5682())) {
            player.method_5671().method_9226(() -> ServerMessages.text(ServerMessages.Key.SANITY_SYSTEM_DISABLED), false);
            return 0;
        }

        PlayerStressData data = (PlayerStressData) player;
        double before = data.returnByDeath$getSanity();
        changeSanity(player, delta);
        double after = data.returnByDeath$getSanity();
        player.method_5671().method_9226(() -> ServerMessages.text(
                ServerMessages.Key.SANITY_VALUE_CHANGED,
                ServerMessages.oneDecimal(before),
                ServerMessages.oneDecimal(after)
        ), false);
        return 1;
    }

    /**
     * When method_3816 is true only a non-player source may run this; otherwise only a player for
     * whom method_19466 accepts their profile. The command result is the number of areas removed.
     */
    private static int deleteAllAlAreaRollbackCommand(class_2168 source) {
        class_3222 player = getCommandPlayer(source);
        MinecraftServer server = source.method_9211();
        if (server.method_3816()) {
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return 0;
            }
        } else if (player == null || !server.method_19466(player.method_7334())) {
            sendCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return 0;
        }

        int removedAreas = AL_AREA_ROLLBACK_MANAGER.deleteAllAreas(server);
        sendCommandFeedback(source, player, ServerMessages.Key.AL_AREA_DELETE_ALL_DONE, removedAreas);
        return removedAreas;
    }

    /**
     * Uses the same sender check as the area delete command, then reloads the server config before
     * telling the Subaru manager, and reloads the corpse animations last.
     */
    private static int reloadConfigCommand(class_2168 source) {
        class_3222 player = getCommandPlayer(source);
        MinecraftServer server = source.method_9211();
        if (server.method_3816()) {
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return 0;
            }
        } else if (player == null || !server.method_19466(player.method_7334())) {
            sendCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return 0;
        }

        ReturnByDeathServerConfig.reload();
        SUBARU_MODE_MANAGER.onServerConfigReload(server);
        CorpseAnimationSelector.reload();
        sendCommandFeedback(source, player, ServerMessages.Key.CONFIG_RELOADED);
        return 1;
    }

    private static class_3222 getCommandPlayer(class_2168 source) {
        return source.method_9228() instanceof class_3222 player ? player : null;
    }

    /**
     * A player gets a chat message; any other source receives command feedback with the same key
     * and arguments.
     */
    private static void sendCommandFeedback(class_2168 source, class_3222 player, ServerMessages.Key key, Object... args) {
        if (player != null) {
            ServerMessages.sendChat(player, key, args);
            return;
        }
        source.method_9226(() -> ServerMessages.text(key, args), false);
    }

    /**
     * The debounce key compares the target UUID and choice; timeMillis is wall-clock time, not
     * server ticks.
     */
    private record LastSocialInteraction(UUID targetUuid, SocialInteractionChoice choice, long timeMillis) {
    }

    /**
     * updatedTick is the method_3780 value at the moment the packet was processed on the server
     * thread.
     */
    private record ManualMovementInputState(boolean active, int updatedTick) {
    }

    /**
     * The dimension is stored so that movement across dimensions is not counted as distance.
     */
    private record MentalBreakdownMovementSnapshot(class_5321<class_1937> dimension, class_243 position) {
    }

    /**
     * Counter per target, not per caster, so encouragement from different players shares one
     * discount; it expires 10 minutes after the most recent use.
     */
    private static class EncourageDiminishing {
        private int receivedUses;
        private long expiresAtMillis;

        /**
         * Also resets the count once expired, so a read after the window reports no discount, e.g.
         * three uses give 0.9, and 11 minutes later the discount is 0.
         */
        private double getDiscount(long now) {
            if (now >= this.expiresAtMillis) {
                this.receivedUses = 0;
            }
            return Math.min(1.0D, this.receivedUses * ENCOURAGE_DIMINISHING_STEP);
        }

        private void recordUse(long now) {
            if (now >= this.expiresAtMillis) {
                this.receivedUses = 0;
            }

            // ceil(1 / 0.3) = 4, so the count stops at 4 and the discount stays at min(1.0, 1.2) =
            // 1.0.
            int maxUses = (int) Math.ceil(1.0D / ENCOURAGE_DIMINISHING_STEP);
            this.receivedUses = Math.min(this.receivedUses + 1, maxUses);
            this.expiresAtMillis = now + ENCOURAGE_DIMINISHING_WINDOW_MILLIS;
        }
    }
}
