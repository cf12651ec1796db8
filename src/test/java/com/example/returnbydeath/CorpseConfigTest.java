/*
 * Checks which corpse a hit leaves behind with Subaru mode on, how the corpse animation is chosen,
 * and how console commands reread the server and animation config. Config files go into the
 * loader's config directory under return-by-death, not the temp directory, so each test that
 * writes one deletes it in finally and reloads, leaving defaults for later tests. Selection is
 * checked in layers. Registered rules come first, by priority. Config rules apply only once
 * reloadConfig or Restart_RBD has run. Built-in defaults follow the held item and the side the hit
 * came from.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.StreamSupport;

import com.example.returnbydeath.api.CorpseAnimationDefinition;
import com.example.returnbydeath.api.ReturnByDeathCorpseAnimationApi;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1685;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_8109;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorpseConfigTest {
    /**
     * Shared across tests: files written here outlive each TestGame and its temp directory.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("return-by-death");
    /**
     * Replies carry translation keys under this prefix, so the assertions compare keys, not
     * rendered text.
     */
    private static final String KEY = "message.return-by-death.";

    @TempDir
    Path dir;

    @Test
    void deathLeavesAFallingCorpseWithTheVictimsProfileWhoseHeadDetaches() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            GameProfile profile = TestGame.profile("Bob");
            profile.getProperties().put("textures", new Property("textures", "skin", "signed"));
            class_3222 bob = game.server.method_3760().join(profile);
            game.tickUntil(game::hasLatestSnapshot);
            game.console("Subaru_mode on");
            // Which player gets Subaru mode is not fixed, so the roles are assigned at runtime.
            // Only Bob's profile carries the textures value "skin", which is why the skin check
            // depends on who the victim is.
            class_3222 subaru = ReturnByDeathMod.getSubaruModeManager().isSubaruPlayer(alex) ? alex : bob;
            class_3222 victim = subaru == alex ? bob : alex;
            // The item in slot field_6169 is expected to come back as the detached head's stack
            // and in the reloaded copy.
            victim.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
            double ground = victim.method_23318();
            // The victim starts 5 above the ground. The attacker stands 2 ahead along z, turned
            // 180 and empty-handed, which is the case that gives general_unarmed_front.
            victim.method_5808(0.5, ground + 5, 0.5, 0f, 0f);
            subaru.method_5808(0.5, ground, 2.5, 180f, 0f);
            class_3218 world = victim.method_51469();

            victim.method_5643(new class_8109(world.method_30349()).method_48802(subaru), 1000f);
            SubaruCorpseEntity corpse = only(world, SubaruCorpseEntity.class);
            assertEquals("general_unarmed_front", corpse.getAnimationId());
            assertEquals(Optional.of(victim.method_5667()), corpse.getOwnerUuid());
            assertEquals(victim.method_7334().getName(), corpse.getOwnerName());
            assertEquals(victim == bob ? "skin" : "", corpse.getSkinTextureValue());
            // After 4 ticks the corpse has dropped but still has its head; the fifth tick spawns
            // exactly one head entity.
            game.tick(4);
            assertTrue(corpse.method_23318() < ground + 5);
            assertFalse(corpse.isDetachedHeadSpawned());
            game.tick(1);
            SubaruCorpseHeadEntity head = only(world, SubaruCorpseHeadEntity.class);
            assertEquals(corpse.getOwnerUuid(), head.getOwnerUuid());
            assertTrue(head.getHeadStack().method_31574(class_1802.field_8743));
            // That makes 4 + 1 + 20 = 25 ticks in all, which is why the reloaded copy reports 25
            // animation ticks. By then the corpse must rest exactly at the starting ground height.
            game.tick(20);
            assertEquals(ground, corpse.method_23318(), 1e-9);

            // Writing, reading into a new entity and writing again must give equal NBT, so every
            // saved field is read back.
            class_2487 nbt = corpse.method_5647(new class_2487());
            SubaruCorpseEntity copy = new SubaruCorpseEntity(ReturnByDeathMod.SUBARU_CORPSE_ENTITY_TYPE, world);
            copy.method_5651(nbt);
            assertEquals(nbt, copy.method_5647(new class_2487()));
            assertEquals(25, copy.getAnimationTicks());
            assertTrue(copy.getEquippedStack(class_1304.field_6169).method_31574(class_1802.field_8743));
            // With the DetachedHeadSpawned key removed, the loaded corpse is at 25 animation
            // ticks, past the tick the head appeared on, and must still report the head as
            // spawned.
            nbt.method_10551("DetachedHeadSpawned");
            SubaruCorpseEntity old = new SubaruCorpseEntity(ReturnByDeathMod.SUBARU_CORPSE_ENTITY_TYPE, world);
            old.method_5651(nbt);
            assertTrue(old.isDetachedHeadSpawned());

            // A head spinning across the wrap point turns the short way between two ticks.
            class_2487 spin = head.method_5647(new class_2487());
            // From 179 with a velocity of 4 the roll reaches 183, which wraps to -177. The short
            // way passes 181 at half a tick, which wraps to -179, magnitude 179. Interpolating 179
            // to -177 directly would give 1 instead. SettledTicks 0 keeps the head moving.
            spin.method_10548("Roll", 179.0F);
            spin.method_10548("RollVelocity", 4.0F);
            spin.method_10548("PitchVelocity", 4.0F);
            spin.method_10569("SettledTicks", 0);
            head.method_5651(spin);
            // The second angle also starts at 179, so PitchVelocity 4 crosses the same wrap, and
            // method_5695 at 0.5 is held to the same 179.
            head.method_36457(179.0F);
            head.method_5773();
            assertEquals(179.0F, Math.abs(class_3532.method_15393(head.getRoll(0.5F))), 0.01F);
            assertEquals(179.0F, Math.abs(class_3532.method_15393(head.method_5695(0.5F))), 0.01F);
        }
    }

    @Test
    void registeredRulesGoByPriorityBeforeConfigRules() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 victim = game.join("RuleVictim");
            class_3222 other = game.join("Other");
            game.tickUntil(game::hasLatestSnapshot);
            class_1282 generic = new class_8109(victim.method_51469().method_30349()).method_48830();
            // A duration of 0 comes back as 1.
            CorpseAnimationDefinition low = ReturnByDeathCorpseAnimationApi.registerAnimation("test_low", 0);
            CorpseAnimationDefinition high = ReturnByDeathCorpseAnimationApi.registerAnimation("test_high", 30);
            assertEquals(1, low.durationTicks());
            ReturnByDeathCorpseAnimationApi.registerRule("low", 1, context -> context.victim() == victim ? low : null);
            ReturnByDeathCorpseAnimationApi.registerRule("high", 5, context -> context.victim() == victim ? high : null);
            // The highest-priority rule throws for the victim. Selection must pass over it and
            // still reach the rule at 5, which beats the rule at 1.
            ReturnByDeathCorpseAnimationApi.registerRule("broken", 9, context -> {
                if (context.victim() == victim) {
                    throw new IllegalStateException("rule fails");
                }
                return null;
            });
            assertEquals(high, ReturnByDeathCorpseAnimationApi.selectAnimation(victim, generic));
            // The rules return null for any other player, who then gets the default come_down for
            // the method_48830 source.
            assertEquals("come_down", ReturnByDeathCorpseAnimationApi.selectAnimation(other, generic).id());
            try {
                // The file holds one rule with duration 7 and no victim test. It takes effect only
                // after reloadConfig, as the next assertion shows by still expecting come_down.
                Files.writeString(CONFIG.resolve("corpse_animations.json"),
                        "{\"rules\": [{\"id\": \"all\", \"animation\": \"axe_back\", \"animation_duration_ticks\": 7}]}");
                assertEquals("come_down", ReturnByDeathCorpseAnimationApi.selectAnimation(other, generic).id());
                ReturnByDeathCorpseAnimationApi.reloadConfig();
                assertEquals(new CorpseAnimationDefinition("axe_back", 7), ReturnByDeathCorpseAnimationApi.selectAnimation(other, generic));
                assertEquals(high, ReturnByDeathCorpseAnimationApi.selectAnimation(victim, generic));
                // A second thread selecting while the first load after a reload is still reading the file.
                for (int round = 0; round < 50; round++) {
                    // Each round reloads, then selects from another thread and from this one at
                    // the same time. Both must get axe_back, never the come_down default.
                    ReturnByDeathCorpseAnimationApi.reloadConfig();
                    CompletableFuture<CorpseAnimationDefinition> first =
                            CompletableFuture.supplyAsync(() -> ReturnByDeathCorpseAnimationApi.selectAnimation(other, generic));
                    assertEquals("axe_back", ReturnByDeathCorpseAnimationApi.selectAnimation(other, generic).id());
                    assertEquals("axe_back", first.join().id());
                }
            } finally {
                // Removing the file and reloading lets later tests select without this rule. The
                // registered test rules stay, but they match only this test's victim object.
                Files.deleteIfExists(CONFIG.resolve("corpse_animations.json"));
                ReturnByDeathCorpseAnimationApi.reloadConfig();
            }
        }
    }

    @Test
    void defaultChoiceFollowsTheWeaponAndTheSideOfTheHit() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 victim = game.join("Victim");
            class_3222 attacker = game.join("Attacker");
            game.tickUntil(game::hasLatestSnapshot);
            class_3218 world = victim.method_51469();
            class_8109 sources = new class_8109(world.method_30349());
            class_1685 trident = new class_1685(class_1299.field_6127, world);
            // The victim is at z 0.5 facing 0, so attackers at z 2.5 stand 2 ahead and attackers
            // at -1.5 stand 2 behind, giving the front and back forms.
            victim.method_5808(0.5, 0, 0.5, 0f, 0f);
            class_1799 sword = new class_1799(class_1802.field_8371);
            // Each held stack pairs with the side at the same index. The expected list starts with
            // the result that has no attacker, then one entry per pair, so index 4 is expected to
            // count as a sword and index 5 as an axe.
            class_1799[] held = {class_1799.field_8037, class_1799.field_8037, sword, sword,
                    new class_1799(class_1802.field_8547), new class_1799(class_1802.field_8475)};
            double[] sides = {2.5, -1.5, 2.5, -1.5, 2.5, -1.5};
            List<String> expected = List.of("come_down", "general_unarmed_front", "general_unarmed_back", "sword_front",
                    "sword_back", "sword_front", "axe_back", "trident_throwing_front", "trident_throwing_back");
            try {
                // The empty string skips writing a file; the second pass writes enabled false.
                // Both passes use the same expected list, so disabling config rules still leaves
                // these defaults.
                for (String config : List.of("", "{\"enabled\": false}")) {
                    if (!config.isEmpty()) {
                        Files.writeString(CONFIG.resolve("corpse_animations.json"), config);
                        ReturnByDeathCorpseAnimationApi.reloadConfig();
                    }
                    List<String> chosen = new ArrayList<>();
                    chosen.add(ReturnByDeathCorpseAnimationApi.selectAnimation(victim, sources.method_48830()).id());
                    for (int i = 0; i < held.length; i++) {
                        attacker.method_6122(class_1268.field_5808, held[i]);
                        attacker.method_5808(0.5, 0, sides[i], 0f, 0f);
                        chosen.add(ReturnByDeathCorpseAnimationApi.selectAnimation(victim, sources.method_48802(attacker)).id());
                    }
                    // The attacker is left at -1.5 from the last pair, yet the trident at 2.5 must
                    // give the front form, so the side follows the projectile's position.
                    for (double z : new double[] {2.5, -1.5}) {
                        trident.method_5808(0.5, 1, z, 0f, 0f);
                        chosen.add(ReturnByDeathCorpseAnimationApi.selectAnimation(victim, sources.method_48799(trident, attacker)).id());
                    }
                    assertEquals(expected, chosen, config);
                }
            } finally {
                Files.deleteIfExists(CONFIG.resolve("corpse_animations.json"));
                ReturnByDeathCorpseAnimationApi.reloadConfig();
            }
        }
    }

    @Test
    void restartReloadsServerConfigSubaruRotationAndCorpseAnimations() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            game.console("Subaru_mode on");
            class_1282 generic = new class_8109(alex.method_51469().method_30349()).method_48830();
            try {
                Files.writeString(CONFIG.resolve("server.json"),
                        "{\"subaru_mode\": {\"server_rotation_min_seconds\": 1, \"server_rotation_max_seconds\": 1}}");
                Files.writeString(CONFIG.resolve("corpse_animations.json"), "{\"rules\": [{\"animation\": \"axe_back\"}]}");
                // Sent by a player, the command is refused and nothing is reread, so selection
                // still gives come_down.
                assertEquals(List.of(KEY + "snapshot.command.dedicated_console_only"), game.command(alex, "Restart_RBD"));
                assertEquals("come_down", ReturnByDeathCorpseAnimationApi.selectAnimation(alex, generic).id());

                long before = System.currentTimeMillis();
                assertEquals(KEY + "command.config.reloaded", game.console("Restart_RBD"));
                assertEquals("axe_back", ReturnByDeathCorpseAnimationApi.selectAnimation(alex, generic).id());
                long nextSwap = JsonParser.parseString(Files.readString(dir.resolve("world/.return_by_death/subaru_mode.json")))
                        .getAsJsonObject().get("nextSwapEpochMillis").getAsLong();
                // The swap time must fall between 1000 ms after the moment before the restart and
                // 1000 ms after now. With before at 10000 and now at 10050, anything from 11000 to
                // 11050 passes.
                assertTrue(nextSwap >= before + 1000 && nextSwap <= System.currentTimeMillis() + 1000, "next swap " + nextSwap);
            } finally {
                Files.deleteIfExists(CONFIG.resolve("server.json"));
                Files.deleteIfExists(CONFIG.resolve("corpse_animations.json"));
                // Rerun after deleting both files so the server and animation config go back to
                // defaults.
                game.console("Restart_RBD");
            }
        }
    }

    @Test
    void badServerJsonFallsBackToDefaultsWithAWarning() throws IOException {
        Path file = CONFIG.resolve("server.json");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            Files.createDirectories(CONFIG);
            // This valid file is written before the game starts, so the first load turns
            // restore_world off.
            Files.writeString(file, "{\"death_rollback\": {\"restore_world\": false}}");
            try (TestGame game = TestGame.dedicated(dir)) {
                game.join("Alex");
                game.tickUntil(game::hasLatestSnapshot);
                assertFalse(ReturnByDeathServerConfig.shouldRestoreWorldOnDeathRollback());
                // Truncated JSON: the reload must fall back to the default, where restore_world is
                // true, and log the failure.
                Files.writeString(file, "{\"death_rollback\": {\"restore_world\": false,");
                // System.err is swapped only around the reload. The finally block restores it as
                // well, in case the console call throws.
                System.setErr(new PrintStream(log, true));
                game.console("Restart_RBD");
                System.setErr(err);
                assertTrue(ReturnByDeathServerConfig.shouldRestoreWorldOnDeathRollback());
                assertTrue(log.toString().contains("Failed to load server config"), log.toString());
                // The broken file is left as written, not replaced with defaults.
                assertEquals("{\"death_rollback\": {\"restore_world\": false,", Files.readString(file));
            }
        } finally {
            System.setErr(err);
            Files.deleteIfExists(file);
            ReturnByDeathServerConfig.reload();
        }
    }

    /**
     * Returns the single entity of type in the world's method_27909 iteration, failing the test
     * when there are none or several.
     */
    private static <T extends class_1297> T only(class_3218 world, Class<T> type) {
        List<T> found = StreamSupport.stream(world.method_27909().spliterator(), false).filter(type::isInstance).map(type::cast).toList();
        assertEquals(1, found.size());
        return found.get(0);
    }
}
