/*
 * Runs a server-wide game mode in which one player, called Subaru, returns by death while every
 * other player is treated as hardcore and becomes a spectator on death. Server lifecycle, tick,
 * join, death and rollback callbacks all pass through a lazily loaded state (active flag, current
 * and previous Subaru, swap deadline, dead and pending-survival sets) that is saved as JSON in the
 * world folder after most changes. On a dedicated server Subaru is picked at random and rotated on
 * a timer; on an integrated server the host is always Subaru and the mode turns itself off when
 * the host is alone. Game modes are re-enforced every few ticks, and a Subaru death is delayed
 * through a per-tick countdown before the snapshot rollback is asked for.
 */
package com.example.returnbydeath;

import com.example.returnbydeath.api.CorpseAnimationDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1656;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubaruModeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubaruModeManager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Wait before the next rotation attempt when no other player is online to take over.
     */
    private static final long SWAP_RETRY_MILLIS = 60_000L;
    /**
     * Game modes of all online players are re-applied once every this many server ticks.
     */
    private static final int ENFORCE_INTERVAL_TICKS = 5;
    /**
     * Half-width in blocks of the square area searched for a standing spot around a restored
     * spectator.
     */
    private static final int SAFE_POSITION_RADIUS = 16;
    private static final int SAFE_POSITION_VERTICAL_SCAN = 24;
    /**
     * Extra ticks added after the corpse animation before the rollback is requested.
     */
    private static final int SUBARU_DEATH_ROLLBACK_RELEASE_DELAY_TICKS = 20;
    /**
     * Ticks a requested rollback may stay unconfirmed before Subaru is released back to survival
     * anyway.
     */
    private static final int SUBARU_DEATH_ROLLBACK_TRIGGERED_FAILSAFE_TICKS = 100;

    private static final String WORLD_DATA_FOLDER = ".return_by_death";
    private static final String CONFIG_FILE_NAME = "subaru_mode.json";

    private final Random random = new Random();
    /**
     * Old shared config location from the mod config directory; it is deleted at each server start
     * because state now lives per world.
     */
    private final Path legacyGlobalConfigPath = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("return-by-death")
        .resolve(CONFIG_FILE_NAME);

    private Path currentConfigPath;
    private boolean loaded;
    private boolean active;
    private UUID subaruUuid;
    private UUID previousSubaruUuid;
    private long nextSwapEpochMillis;
    /**
     * Non-Subaru players who died while the mode was active; they are kept in spectator until a
     * rollback or a final rollback clears them.
     */
    private final Set<UUID> deadHardcorePlayers = new HashSet<>();
    /**
     * Players who were dead when the mode was disabled but were offline at the time; they are
     * switched back to survival when they next join.
     */
    private final Set<UUID> pendingSurvivalPlayers = new HashSet<>();
    /**
     * Remaining ticks per Subaru before the rollback is requested; zero or negative means it was
     * already requested. This map is never written to the config file.
     */
    private final Map<UUID, Integer> pendingSubaruDeathRollbackTicks = new HashMap<>();
    private int ticks;

    public void onServerStarted(MinecraftServer server) {
        if (server == null) {
            return;
        }

        deleteLegacyGlobalConfig();
        // The path must be set before load, because load falls back to inactive defaults when no
        // path is known.
        currentConfigPath = resolveConfigPath(server);
        // Clearing the flag forces load to re-read the file for the newly started world.
        loaded = false;
        load();

        // A local world started with only the host online shuts the mode off before any Subaru is
        // chosen.
        if (disableLocalModeIfSingleplayer(server)) {
            return;
        }

        reconcileSubaru(server);
        syncAll(server);
    }

    public void onServerStopped(MinecraftServer server) {
        // State is saved before the path is cleared, since save does nothing once the path is
        // null.
        save();
        loaded = false;
        active = false;
        subaruUuid = null;
        previousSubaruUuid = null;
        nextSwapEpochMillis = 0L;
        deadHardcorePlayers.clear();
        pendingSurvivalPlayers.clear();
        pendingSubaruDeathRollbackTicks.clear();
        ticks = 0;
        currentConfigPath = null;
    }

    public void onServerConfigReload(MinecraftServer server) {
        load();

        // Only a running dedicated server with the mode active uses timed rotation, so only then
        // is the swap deadline rolled again from the current delay range.
        if (server == null || !active || !server.method_3816()) {
            return;
        }

        nextSwapEpochMillis = nextRandomSwapEpochMillis();
        save();
    }

    public void onPlayerJoin(class_3222 player) {
        load();

        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        // A player that was dead when the mode was disabled is moved back to survival at a safe
        // spot on this first join afterwards.
        if (pendingSurvivalPlayers.remove(player.method_5667())) {
            restoreSpectatorAsSurvival(player);
            save();
        }

        // Reconciling first lets a joining host, or the first player on an empty dedicated server,
        // become Subaru before their mode is enforced.
        reconcileSubaru(server);
        enforcePlayerMode(player);
        syncPlayer(player);
    }

    public void onEndServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        load();

        if (disableLocalModeIfSingleplayer(server)) {
            return;
        }

        ticks++;
        tickPendingSubaruDeathRollbacks(server);
        // Rotation is held back while a Subaru death countdown is running, so the Subaru cannot
        // change in the middle of a rollback.
        if (active && server.method_3816() && pendingSubaruDeathRollbackTicks.isEmpty()) {
            tickDedicatedRotation(server);
        } else if (active) {
            reconcileSubaru(server);
        }

        if (ticks % ENFORCE_INTERVAL_TICKS == 0) {
            for (class_3222 player : server.method_3760().method_14571()) {
                enforcePlayerMode(player);
            }
        }
    }

    /**
     * Returns true when the manager has handled the death itself and false when the mode is
     * inactive. A Subaru already waiting for a rollback is kept alive in spectator, Subaru starts
     * the delayed rollback, and anyone else leaves a corpse and becomes a hardcore spectator.
     */
    public boolean onAllowDeath(class_3222 player, class_1282 source) {
        load();

        if (!active) {
            return false;
        }

        if (pendingSubaruDeathRollbackTicks.containsKey(player.method_5667())) {
            stabilizeCancelledHardcoreDeath(player);
            setGameMode(player, class_1934.field_9219);
            return true;
        }

        if (isSubaru(player)) {
            beginDelayedSubaruDeathRollback(player, source);
            return true;
        }

        spawnCorpse(player, CorpseAnimationSelector.select(player, source));
        stabilizeCancelledHardcoreDeath(player);
        deadHardcorePlayers.add(player.method_5667());
        setGameMode(player, class_1934.field_9219);
        save();

        syncPlayer(player);
        ServerMessages.sendChat(player, ServerMessages.Key.SUBARU_HARDCORE_DEATH);
        return true;
    }

    /**
     * After a rollback, each restored non-Subaru player's dead flag follows the snapshot: a
     * spectator in the snapshot stays dead, anyone else comes back. The Subaru's dead flag and
     * pending countdown are always cleared.
     */
    public void onDeathRollbackCompleted(
        MinecraftServer server,
        List<class_3222> restoredPlayers,
        Set<UUID> snapshotSpectatorPlayers
    ) {
        load();

        if (!active || restoredPlayers.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (class_3222 player : restoredPlayers) {
            if (isSubaru(player)) {
                changed |= deadHardcorePlayers.remove(player.method_5667());
                pendingSubaruDeathRollbackTicks.remove(player.method_5667());
                continue;
            }

            UUID playerUuid = player.method_5667();
            if (snapshotSpectatorPlayers.contains(playerUuid)) {
                changed |= deadHardcorePlayers.add(playerUuid);
            } else {
                changed |= deadHardcorePlayers.remove(playerUuid);
            }
        }

        if (changed) {
            save();
        }

        for (class_3222 player : restoredPlayers) {
            enforcePlayerMode(player);
            syncPlayer(player);
        }
    }

    /**
     * A final rollback revives every dead player and cancels any pending Subaru countdown; the
     * file is saved and modes are re-enforced only if someone was actually dead.
     */
    public void onSatellaFinalRollbackCompleted(MinecraftServer server) {
        load();
        pendingSubaruDeathRollbackTicks.clear();

        if (deadHardcorePlayers.isEmpty()) {
            syncAll(server);
            return;
        }

        deadHardcorePlayers.clear();
        save();

        if (server != null) {
            for (class_3222 player : server.method_3760().method_14571()) {
                enforcePlayerMode(player);
            }
            syncAll(server);
        }
    }

    public int setModeCommand(class_2168 source, boolean enable) {
        load();
        return enable ? enableCommand(source) : disableCommand(source);
    }

    public boolean shouldRenderHardcoreHearts(class_3222 player) {
        load();
        return active && !isSubaru(player);
    }

    public boolean isSubaruPlayer(class_3222 player) {
        load();
        return active && isSubaru(player);
    }

    public boolean isActive() {
        load();
        return active;
    }

    public boolean shouldPauseSnapshotCountdown() {
        load();
        return active && !pendingSubaruDeathRollbackTicks.isEmpty();
    }

    private int enableCommand(class_2168 source) {
        MinecraftServer server = source.method_9211();
        class_3222 player = getCommandPlayer(source);

        // On a dedicated server only the console may run this, since player is null there; on an
        // integrated server only the host may, and only with at least one other player online.
        if (server.method_3816()) {
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return 0;
            }
        } else if (player == null || !server.method_19466(player.method_7334())) {
            sendCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return 0;
        } else if (server.method_3760().method_14571().size() <= 1) {
            sendCommandFeedback(source, player, ServerMessages.Key.SUBARU_SINGLEPLAYER_DISABLED);
            return 0;
        }

        // A dedicated server picks Subaru at random; locally the host who ran the command becomes
        // Subaru.
        class_3222 selected = server.method_3816()
            ? chooseRandomSubaru(server, null)
            : player;
        if (selected == null) {
            sendCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
            return 0;
        }

        active = true;
        previousSubaruUuid = null;
        subaruUuid = selected.method_5667();
        // Enabling always starts fresh: earlier deaths, pending restores and countdowns are
        // dropped.
        deadHardcorePlayers.clear();
        pendingSurvivalPlayers.clear();
        pendingSubaruDeathRollbackTicks.clear();
        nextSwapEpochMillis = server.method_3816()
            ? nextRandomSwapEpochMillis()
            : 0L;
        save();

        for (class_3222 onlinePlayer : server.method_3760().method_14571()) {
            enforcePlayerMode(onlinePlayer);
        }

        syncAll(server);
        sendCommandFeedback(source, player, ServerMessages.Key.SUBARU_ENABLED, selected.method_5477().getString());
        return 1;
    }

    private int disableCommand(class_2168 source) {
        MinecraftServer server = source.method_9211();
        class_3222 player = getCommandPlayer(source);

        if (server.method_3816()) {
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return 0;
            }
        } else if (player == null || !server.method_19466(player.method_7334())) {
            sendCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return 0;
        }

        disableMode(server);
        sendCommandFeedback(source, player, ServerMessages.Key.SUBARU_DISABLED);
        return 1;
    }

    /**
     * Returns true when it turned the mode off, so callers stop their own work for this call. It
     * never does so on a dedicated server or when more than one player is online.
     */
    private boolean disableLocalModeIfSingleplayer(MinecraftServer server) {
        if (server == null || server.method_3816()) {
            return false;
        }

        load();
        if (!active || server.method_3760().method_14571().size() > 1) {
            return false;
        }

        disableMode(server);
        return true;
    }

    private void disableMode(MinecraftServer server) {
        // Dead players are queued for restore before the set is cleared; those online are restored
        // below and removed from the queue, so only offline ones stay queued for their next join.
        pendingSurvivalPlayers.addAll(deadHardcorePlayers);
        active = false;
        subaruUuid = null;
        previousSubaruUuid = null;
        nextSwapEpochMillis = 0L;
        deadHardcorePlayers.clear();
        pendingSubaruDeathRollbackTicks.clear();

        if (server != null) {
            for (class_3222 onlinePlayer : server.method_3760().method_14571()) {
                // Every online spectator is restored, not only the tracked dead players.
                if (onlinePlayer.field_13974.method_14257() == class_1934.field_9219) {
                    restoreSpectatorAsSurvival(onlinePlayer);
                }
                pendingSurvivalPlayers.remove(onlinePlayer.method_5667());
            }
        }

        save();
        syncAll(server);
    }

    /**
     * Runs every tick on a dedicated server: reconcile first, then swap once the wall-clock
     * deadline passes. A zero deadline (fresh state) is only scheduled, not acted on.
     */
    private void tickDedicatedRotation(MinecraftServer server) {
        reconcileSubaru(server);

        long now = System.currentTimeMillis();
        if (nextSwapEpochMillis <= 0L) {
            nextSwapEpochMillis = nextRandomSwapEpochMillis();
            save();
            return;
        }

        if (now < nextSwapEpochMillis) {
            return;
        }

        // The current Subaru is excluded, so with only that player online no candidate exists and
        // the attempt is retried after SWAP_RETRY_MILLIS.
        class_3222 selected = chooseRandomSubaru(server, subaruUuid);
        if (selected == null) {
            nextSwapEpochMillis = now + SWAP_RETRY_MILLIS;
            save();
            return;
        }

        UUID oldSubaruUuid = subaruUuid;
        previousSubaruUuid = oldSubaruUuid;
        subaruUuid = selected.method_5667();
        transferWitchFragranceToNewSubaru(server, oldSubaruUuid, selected);
        // The new Subaru must not stay marked as dead or queued for restore, or enforcement would
        // hold them in spectator.
        deadHardcorePlayers.remove(subaruUuid);
        pendingSurvivalPlayers.remove(subaruUuid);
        nextSwapEpochMillis = nextRandomSwapEpochMillis();
        save();

        for (class_3222 player : server.method_3760().method_14571()) {
            enforcePlayerMode(player);
        }

        syncAll(server);
        server.method_3760().method_43514(
            ServerMessages.text(ServerMessages.Key.SUBARU_ROTATED, selected.method_5477().getString()),
            false
        );
    }

    /**
     * Keeps subaruUuid pointing at a valid player: the host on an integrated server, or a random
     * online player on a dedicated server when the current Subaru is unset or offline. Every
     * player is re-synced only when the Subaru actually changed.
     */
    private void reconcileSubaru(MinecraftServer server) {
        if (!active) {
            return;
        }

        UUID oldSubaruUuid = subaruUuid;

        if (!server.method_3816()) {
            // On an integrated server the host is always Subaru.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (server.method_19466(player.method_7334())) {
                    subaruUuid = player.method_5667();
                    deadHardcorePlayers.remove(subaruUuid);
                    pendingSurvivalPlayers.remove(subaruUuid);
                    break;
                }
            }
        } else if (subaruUuid == null || server.method_3760().method_14602(subaruUuid) == null) {
            // The previous Subaru is excluded so a just-replaced player is not picked straight
            // back.
            class_3222 selected = chooseRandomSubaru(server, previousSubaruUuid);
            if (selected != null) {
                UUID replacedSubaruUuid = subaruUuid;
                previousSubaruUuid = replacedSubaruUuid;
                subaruUuid = selected.method_5667();
                transferWitchFragranceToNewSubaru(server, replacedSubaruUuid, selected);
                nextSwapEpochMillis = nextRandomSwapEpochMillis();
                deadHardcorePlayers.remove(subaruUuid);
                pendingSurvivalPlayers.remove(subaruUuid);
                save();
            }
        }

        if (!Objects.equals(oldSubaruUuid, subaruUuid)) {
            syncAll(server);
        }
    }

    /**
     * Moves the old Subaru's witch fragrance onto the new one, stacking layers. Amplifier is
     * layers minus one, so an old amplifier of 1 (2 layers) plus a new amplifier of 0 (1 layer)
     * gives amplifier 2 (3 layers). Nothing happens if the old Subaru is offline or has no
     * fragrance.
     */
    private void transferWitchFragranceToNewSubaru(MinecraftServer server, UUID oldSubaruUuid, class_3222 newSubaru) {
        if (oldSubaruUuid == null || newSubaru == null || oldSubaruUuid.equals(newSubaru.method_5667())) {
            return;
        }

        class_3222 oldSubaru = server.method_3760().method_14602(oldSubaruUuid);
        if (oldSubaru == null) {
            return;
        }

        class_1293 oldFragrance = oldSubaru.method_6112(
            ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT
        );
        if (oldFragrance == null) {
            return;
        }

        class_1293 newFragrance = newSubaru.method_6112(
            ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT
        );
        int oldLayers = oldFragrance.method_5578() + 1;
        int newLayers = newFragrance == null ? 0 : newFragrance.method_5578() + 1;
        int combinedAmplifier = oldLayers + newLayers - 1;

        ReturnByDeathMod.clearWitchFragrance(oldSubaru);
        ReturnByDeathMod.clearWitchFragrance(newSubaru);
        newSubaru.method_6092(new class_1293(
            ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT,
            combineWitchFragranceDuration(oldFragrance, newFragrance),
            combinedAmplifier,
            false,
            false,
            true
        ));
    }

    /**
     * An infinite duration on either side wins; otherwise the longer one is kept, or the old one
     * when the new Subaru had no fragrance.
     */
    private int combineWitchFragranceDuration(class_1293 oldFragrance, class_1293 newFragrance) {
        // A duration of -1 means the effect never expires.
        if (oldFragrance.method_5584() == -1 || (newFragrance != null && newFragrance.method_5584() == -1)) {
            return -1;
        }

        return newFragrance == null
            ? oldFragrance.method_5584()
            : Math.max(oldFragrance.method_5584(), newFragrance.method_5584());
    }

    /**
     * Picks uniformly among online players other than excludedUuid; a null exclusion allows
     * everyone. Returns null when no one is left.
     */
    private class_3222 chooseRandomSubaru(MinecraftServer server, UUID excludedUuid) {
        List<class_3222> candidates = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (excludedUuid != null && excludedUuid.equals(player.method_5667())) {
                continue;
            }
            candidates.add(player);
        }

        if (candidates.isEmpty()) {
            return null;
        }

        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Applied to every online player every ENFORCE_INTERVAL_TICKS while active, so any mode change
     * made elsewhere is overwritten: Subaru is survival (spectator only during a death countdown),
     * others are spectator if dead and survival otherwise.
     */
    private void enforcePlayerMode(class_3222 player) {
        if (!active) {
            return;
        }

        UUID playerUuid = player.method_5667();
        if (playerUuid.equals(subaruUuid)) {
            if (pendingSubaruDeathRollbackTicks.containsKey(playerUuid)) {
                setGameMode(player, class_1934.field_9219);
                return;
            }

            // Subaru can never stay dead, so a stale dead flag is dropped and saved here.
            if (deadHardcorePlayers.remove(playerUuid)) {
                save();
            }
            setGameMode(player, class_1934.field_9215);
            return;
        }

        if (deadHardcorePlayers.contains(playerUuid)) {
            setGameMode(player, class_1934.field_9219);
        } else {
            setGameMode(player, class_1934.field_9215);
        }
    }

    /**
     * Abilities are normalized even when the mode already matches, because they can drift from the
     * game mode on their own.
     */
    private void setGameMode(class_3222 player, class_1934 gameMode) {
        if (player.field_13974.method_14257() != gameMode) {
            player.method_7336(gameMode);
        }
        normalizeAbilitiesForGameMode(player, gameMode);
    }

    /**
     * The five ability flags are captured, reset from the game mode, and an ability update is sent
     * to the player only if at least one flag changed; switching from spectator to survival, for
     * example, changes the flying flags and triggers one update.
     */
    private void normalizeAbilitiesForGameMode(class_3222 player, class_1934 gameMode) {
        class_1656 abilities = player.method_31549();
        boolean invulnerable = abilities.field_7480;
        boolean flying = abilities.field_7479;
        boolean allowFlying = abilities.field_7478;
        boolean creativeMode = abilities.field_7477;
        boolean allowModifyWorld = abilities.field_7476;

        gameMode.method_8382(abilities);

        if (abilities.field_7480 != invulnerable
            || abilities.field_7479 != flying
            || abilities.field_7478 != allowFlying
            || abilities.field_7477 != creativeMode
            || abilities.field_7476 != allowModifyWorld) {
            player.method_7355();
        }
    }

    /**
     * Leaves a player whose death was cancelled alive and still: health at least 1, timers, pose,
     * fall distance and velocity reset, state resent through the server's player list, and the
     * death visual cleared.
     */
    private void stabilizeCancelledHardcoreDeath(class_3222 player) {
        player.method_6033(Math.max(1.0F, player.method_6063()));
        player.field_6213 = 0;
        player.field_6235 = 0;
        player.field_6008 = 0;
        player.method_18380(class_4050.field_18076);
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

    private void spawnCorpse(class_3222 player, CorpseAnimationDefinition animation) {
        SubaruCorpseEntity corpse = SubaruCorpseEntity.create(player, animation);
        // The head camera is only started when the world accepted the corpse entity.
        if (!player.method_51469().method_8649(corpse)) {
            return;
        }

        ReturnByDeathMod.startCorpseHeadCamera(player, corpse);
    }

    /**
     * The countdown is the corpse animation length plus the release delay, so a 60-tick animation
     * gives 80 ticks; input stays frozen 5 ticks longer (85) to cover the tick when the rollback
     * fires.
     */
    private void beginDelayedSubaruDeathRollback(class_3222 player, class_1282 source) {
        CorpseAnimationDefinition animation = CorpseAnimationSelector.select(player, source);
        spawnCorpse(player, animation);
        stabilizeCancelledHardcoreDeath(player);
        setGameMode(player, class_1934.field_9219);

        int delayTicks = animation.durationTicks() + SUBARU_DEATH_ROLLBACK_RELEASE_DELAY_TICKS;
        pendingSubaruDeathRollbackTicks.put(player.method_5667(), delayTicks);
        ReturnByDeathMod.freezeInput(player, delayTicks + 5);
    }

    /**
     * Counts down each pending Subaru death. Entries for players no longer Subaru are dropped, and
     * offline players are paused rather than counted. At zero the snapshot manager is asked to
     * roll back; if it refuses, the entry stays at zero and goes negative until the failsafe
     * releases the player.
     */
    private void tickPendingSubaruDeathRollbacks(MinecraftServer server) {
        if (pendingSubaruDeathRollbackTicks.isEmpty()) {
            return;
        }

        if (!active) {
            pendingSubaruDeathRollbackTicks.clear();
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = pendingSubaruDeathRollbackTicks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            UUID playerUuid = entry.getKey();
            if (!playerUuid.equals(subaruUuid)) {
                iterator.remove();
                continue;
            }

            class_3222 player = server.method_3760().method_14602(playerUuid);
            if (player == null) {
                continue;
            }

            int ticksLeft = entry.getValue() - 1;
            // Starting from 0, the entry reaches -100 after 100 ticks and is removed on the next
            // tick, when ticksLeft becomes -101.
            if (entry.getValue() <= 0) {
                // Rollback was already requested; give up after the failsafe window.
                if (ticksLeft < -SUBARU_DEATH_ROLLBACK_TRIGGERED_FAILSAFE_TICKS) {
                    iterator.remove();
                    setGameMode(player, class_1934.field_9215);
                    continue;
                }

                entry.setValue(ticksLeft);
                continue;
            }

            if (ticksLeft > 0) {
                entry.setValue(ticksLeft);
                continue;
            }

            // Marks the rollback as requested, so a refused request enters the failsafe branch on
            // later ticks instead of asking again.
            entry.setValue(0);
            if (ReturnByDeathMod.getSnapshotManager().onAllowDeath(player)) {
                iterator.remove();
                setGameMode(player, class_1934.field_9215);
            }
        }
    }

    /**
     * Turns a player into survival and moves them to the centre of the nearest safe block,
     * clearing motion and fall distance. The player stays where they are if no safe spot is found.
     */
    private void restoreSpectatorAsSurvival(class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 safePos = findSafeStandingPos(world, class_2338.method_49638(player.method_19538()));

        setGameMode(player, class_1934.field_9215);

        if (safePos != null) {
            player.method_14251(
                world,
                safePos.method_10263() + 0.5,
                safePos.method_10264(),
                safePos.method_10260() + 0.5,
                player.method_36454(),
                player.method_36455()
            );
            player.method_18799(class_243.field_1353);
            player.field_6017 = 0.0F;
        }
    }

    /**
     * Tries the origin first, then square rings of growing radius up to SAFE_POSITION_RADIUS, i.e.
     * a 33 by 33 block area. Ring 0 is the origin column itself and ring 1 has 8 columns. The
     * world spawn's surface is the last resort, and null is returned if even that fails.
     */
    private class_2338 findSafeStandingPos(class_3218 world, class_2338 origin) {
        if (isSafeStandingPos(world, origin)) {
            return origin;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 2;
        // Clamped so the vertical scan starts inside the valid build range even if the player is
        // below or above it.
        int originY = Math.max(minY, Math.min(maxY, origin.method_10264()));

        // Scan outward in square rings, checking only the ring's border columns.
        for (int radius = 0; radius <= SAFE_POSITION_RADIUS; radius++) {
            for (int x = origin.method_10263() - radius; x <= origin.method_10263() + radius; x++) {
                for (int z = origin.method_10260() - radius; z <= origin.method_10260() + radius; z++) {
                    if (Math.abs(x - origin.method_10263()) != radius && Math.abs(z - origin.method_10260()) != radius) {
                        continue;
                    }

                    class_2338 candidate = findSafeStandingPosInColumn(world, x, z, originY, minY, maxY);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        class_2338 spawnPos = world.method_8598(class_2902.class_2903.field_13197, world.method_43126());
        return isSafeStandingPos(world, spawnPos) ? spawnPos : null;
    }

    /**
     * Scans this column from top to bottom within SAFE_POSITION_VERTICAL_SCAN of originY, so the
     * highest safe spot in that window wins; if none is found the column's heightmap surface is
     * tried.
     */
    private class_2338 findSafeStandingPosInColumn(class_3218 world, int x, int z, int originY, int minY, int maxY) {
        int scanMinY = Math.max(minY, originY - SAFE_POSITION_VERTICAL_SCAN);
        int scanMaxY = Math.min(maxY, originY + SAFE_POSITION_VERTICAL_SCAN);

        for (int y = scanMaxY; y >= scanMinY; y--) {
            class_2338 pos = new class_2338(x, y, z);
            if (isSafeStandingPos(world, pos)) {
                return pos;
            }
        }

        class_2338 surface = world.method_8598(class_2902.class_2903.field_13197, new class_2338(x, originY, z));
        return isSafeStandingPos(world, surface) ? surface : null;
    }

    /**
     * A spot is safe when it is strictly above the world bottom, at least two blocks below the
     * top, the block below passes the block-state test, and the feet and head blocks both fail it.
     */
    private boolean isSafeStandingPos(class_3218 world, class_2338 pos) {
        if (pos.method_10264() <= world.method_31607() || pos.method_10264() >= world.method_31600() - 1) {
            return false;
        }

        class_2680 below = world.method_8320(pos.method_10074());
        class_2680 feet = world.method_8320(pos);
        class_2680 head = world.method_8320(pos.method_10084());

        return below.method_26212(world, pos.method_10074())
            && !feet.method_26212(world, pos)
            && !head.method_26212(world, pos.method_10084());
    }

    private boolean isSubaru(class_3222 player) {
        return player.method_5667().equals(subaruUuid);
    }

    /**
     * Picks a deadline uniformly between the configured min and max delay inclusive: min 60000 and
     * max 120000 give an offset in 0 to 60000. A max at or below min always uses min, and a sum
     * past Long.MAX_VALUE is capped there.
     */
    private long nextRandomSwapEpochMillis() {
        ReturnByDeathServerConfig.DelayMillis delay = ReturnByDeathServerConfig.subaruModeServerRotationDelayMillis();
        long range = delay.maxMillis() - delay.minMillis();
        long offset = range <= 0L ? 0L : Math.floorMod(random.nextLong(), range + 1L);
        long delayMillis = delay.minMillis() + offset;
        long now = System.currentTimeMillis();
        if (delayMillis > Long.MAX_VALUE - now) {
            return Long.MAX_VALUE;
        }
        return now + delayMillis;
    }

    private void syncAll(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            syncPlayer(player);
        }
    }

    /**
     * Sends the player one boolean telling whether to show hardcore hearts, and only if their
     * client accepts this packet channel.
     */
    private void syncPlayer(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID)) {
            return;
        }

        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(shouldRenderHardcoreHearts(player));
        ServerPlayNetworking.send(player, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID, buffer);
    }

    /**
     * Reads the world file at most once until loaded is reset. Defaults are applied first, so a
     * missing, empty or unreadable file leaves the mode inactive; countdowns always start empty
     * because they are not stored.
     */
    private void load() {
        if (loaded) {
            return;
        }

        loaded = true;
        active = false;
        subaruUuid = null;
        previousSubaruUuid = null;
        nextSwapEpochMillis = 0L;
        deadHardcorePlayers.clear();
        pendingSurvivalPlayers.clear();
        pendingSubaruDeathRollbackTicks.clear();

        if (currentConfigPath == null || !Files.isRegularFile(currentConfigPath)) {
            return;
        }

        try {
            ConfigData data = GSON.fromJson(Files.readString(currentConfigPath, StandardCharsets.UTF_8), ConfigData.class);
            if (data == null) {
                return;
            }

            active = data.active;
            subaruUuid = parseUuid(data.subaruUuid);
            previousSubaruUuid = parseUuid(data.previousSubaruUuid);
            // Negative stored deadlines are treated as zero, which makes the next rotation tick
            // schedule a fresh one.
            nextSwapEpochMillis = Math.max(0L, data.nextSwapEpochMillis);
            readUuidList(data.deadHardcorePlayers, deadHardcorePlayers);
            readUuidList(data.pendingSurvivalPlayers, pendingSurvivalPlayers);
        } catch (IOException | JsonParseException exception) {
            LOGGER.warn("Failed to load Subaru mode config {}", currentConfigPath, exception);
        }
    }

    private void save() {
        Path path = currentConfigPath;
        if (path == null) {
            return;
        }

        ConfigData data = new ConfigData();
        data.active = active;
        data.subaruUuid = subaruUuid == null ? null : subaruUuid.toString();
        data.previousSubaruUuid = previousSubaruUuid == null ? null : previousSubaruUuid.toString();
        data.nextSwapEpochMillis = nextSwapEpochMillis;
        data.deadHardcorePlayers = writeUuidList(deadHardcorePlayers);
        data.pendingSurvivalPlayers = writeUuidList(pendingSurvivalPlayers);

        try {
            // The world data folder is created on first save if it does not exist.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Failed to save Subaru mode config {}", path, exception);
        }
    }

    private static Path resolveConfigPath(MinecraftServer server) {
        // State lives in a hidden folder under the path the server returns for this world, so each
        // world keeps its own mode.
        return server.method_27050(class_5218.field_24188).resolve(WORLD_DATA_FOLDER).resolve(CONFIG_FILE_NAME);
    }

    private void deleteLegacyGlobalConfig() {
        try {
            if (Files.exists(legacyGlobalConfigPath)) {
                Files.delete(legacyGlobalConfigPath);
                LOGGER.info("Removed legacy global Subaru mode config {} (state is now stored per-world)", legacyGlobalConfigPath);
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to remove legacy global Subaru mode config {}", legacyGlobalConfigPath, exception);
        }
    }

    /**
     * Blank or malformed strings become null instead of failing the whole load.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Invalid entries are skipped and duplicates collapse in the target set.
     */
    private static void readUuidList(List<String> values, Set<UUID> output) {
        if (values == null) {
            return;
        }

        for (String value : values) {
            UUID uuid = parseUuid(value);
            if (uuid != null) {
                output.add(uuid);
            }
        }
    }

    private static List<String> writeUuidList(Set<UUID> uuids) {
        List<String> values = new ArrayList<>();
        for (UUID uuid : uuids) {
            values.add(uuid.toString());
        }

        return values;
    }

    /**
     * Returns null when the command was not run by a player, such as from the console.
     */
    private static class_3222 getCommandPlayer(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player ? player : null;
    }

    /**
     * Players get the message in chat; any other source, such as the console, gets normal command
     * feedback.
     */
    private static void sendCommandFeedback(
        class_2168 source,
        class_3222 player,
        ServerMessages.Key key,
        Object... args
    ) {
        if (player != null) {
            ServerMessages.sendChat(player, key, args);
            return;
        }

        source.method_9226(() -> ServerMessages.text(key, args), false);
    }

    /**
     * Gson-mapped file layout; the lists default to empty so a file missing them still loads.
     */
    private static class ConfigData {
        private boolean active;
        private String subaruUuid;
        private String previousSubaruUuid;
        private long nextSwapEpochMillis;
        private List<String> deadHardcorePlayers = List.of();
        private List<String> pendingSurvivalPlayers = List.of();
    }
}
