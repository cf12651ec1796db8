/*
 * Drives a dedicated or integrated TestGame through joins, commands, ticks, social-choice packets
 * and player interactions, and checks the results. The checked results are the stress and sanity
 * values, the mental breakdown effect, the pressure and encourage social actions, and the witch
 * fragrance effects. Each test first ticks until the game has its latest snapshot, then changes
 * state and advances a counted number of ticks so that per-tick work is observed. Private helpers
 * send the social choice packet, interact with a target, read the last synced double from recorded
 * packets, read values through PlayerStressData, and spawn or remove mobs.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1642;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5575;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StressSocialTest {
    /**
     * Command replies come back as this prefix plus a key, with the arguments appended in brackets
     * as old and new value, for example value_changed[5.0, 3.0] after del_stress 2 from 5.
     */
    private static final String KEY = "message.return-by-death.";

    @TempDir
    Path dir;

    @Test
    void stressCommandsReplyBeforeAndAfterAndSyncTheValue() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            game.tickUntil(game::hasLatestSnapshot);
            // Clearing the recorded packets lets lastSynced see only packets caused by the
            // commands below.
            ServerPlayNetworking.clearSent();
            // Stress starts at 0.0, so add_stress 5 replies [0.0, 5.0] and syncs 5.0 on the stress
            // channel.
            assertEquals(List.of(KEY + "command.stress.value_changed[0.0, 5.0]"), game.command(alice, "add_stress 5"));
            assertEquals(5.0, lastSynced(alice, ReturnByDeathMod.STRESS_SYNC_PACKET_ID));
            assertEquals(List.of(KEY + "command.stress.value_changed[5.0, 3.0]"), game.command(alice, "del_stress 2"));
            // Sanity starts at 100.0; dmg_reason lowers it and heal_reason raises it, so 100 - 30
            // = 70 and then 70 + 10 = 80.
            assertEquals(List.of(KEY + "command.sanity.value_changed[100.0, 70.0]"), game.command(alice, "dmg_reason 30"));
            assertEquals(70.0, lastSynced(alice, ReturnByDeathMod.SANITY_SYNC_PACKET_ID));
            assertEquals(List.of(KEY + "command.sanity.value_changed[70.0, 80.0]"), game.command(alice, "heal_reason 10"));

            // A negative amount leaves stress at 3.0, the value after del_stress 2; the reply is
            // not checked.
            game.command(alice, "del_stress -5");
            assertEquals(3.0, stress(alice));
            // The console has no player, so the command is refused before any stress can change.
            assertEquals("permissions.requires.player", game.console("add_stress 5"));
        }
    }

    @Test
    void stressCommandsAreDisabledForALonePlayerOnAnIntegratedServer() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.tickUntil(game::hasLatestSnapshot);
            ServerPlayNetworking.clearSent();
            assertEquals(List.of(KEY + "command.stress.disabled"), game.command(host, "add_stress 5"));
            assertEquals(List.of(KEY + "command.sanity.disabled"), game.command(host, "dmg_reason 5"));
            // Neither the value nor a sync packet changes while disabled; lastSynced gives null
            // when no packet on that channel was recorded.
            assertEquals(0.0, stress(host));
            assertNull(lastSynced(host, ReturnByDeathMod.STRESS_SYNC_PACKET_ID));

            // With two players present, the next add_stress starts from the unchanged 0.0.
            game.join("Guest");
            assertEquals(List.of(KEY + "command.stress.value_changed[0.0, 5.0]"), game.command(host, "add_stress 5"));
        }
    }

    @Test
    void stressAndSanitySurviveARestart() throws Exception {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            game.tickUntil(game::hasLatestSnapshot);
            game.command(alice, "add_stress 42");
            game.command(alice, "dmg_reason 5");
        }
        // The world lives under the temp directory, and the file is named by Alice's profile id,
        // which must match the id used when she was saved.
        File file = dir.resolve("world/playerdata/" + TestGame.profile("Alice").getId() + ".dat").toFile();
        class_2487 nbt = class_2507.method_30613(file);
        // 42 comes from add_stress 42, and 95 from 100 - 5 after dmg_reason 5.
        assertEquals(42.0, nbt.method_10574("stress"));
        assertEquals(95.0, nbt.method_10574("sanity"));
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            assertEquals(42.0, stress(alice));
            assertEquals(95.0, sanity(alice));
        }
    }

    @Test
    void breakdownPushesTowardAndHitsTheNearestPlayerEveryTwentyTicks() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            // Bob starts 30 blocks off along x, too far for the first tick to move Alice or hit
            // him.
            bob.method_5808(alice.method_23317() + 30, alice.method_23318(), alice.method_23321(), 0, 0);
            game.command(alice, "add_stress 100");
            assertTrue(alice.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            // Reaching 100 stress adds the breakdown effect and takes 30 sanity at once: 100 - 30
            // = 70.
            assertEquals(70.0, sanity(alice));

            game.tick(1);
            assertEquals(class_243.field_1353, alice.method_18798());
            assertEquals(20.0f, bob.method_6032());

            // With Bob 2 blocks away on the -x side, the next tick gives Alice -0.18 motion on x,
            // toward him, and one hit takes his 20.0 down to 13.5.
            bob.method_5808(alice.method_23317() - 2, alice.method_23318(), alice.method_23321(), 0, 0);
            game.tick(1);
            assertEquals(new class_243(-0.18, 0.0, 0.0), alice.method_18798());
            assertEquals(13.5f, bob.method_6032());
            // Nineteen further ticks bring no second hit; the twentieth tick after the first hit
            // does, 13.5 - 6.5 = 7.0.
            game.tick(19);
            assertEquals(13.5f, bob.method_6032());
            game.tick(1);
            assertEquals(7.0f, bob.method_6032());
        }
    }

    @Test
    void breakdownCostsSanityWhileMovingAndNotWhileStandingStill() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            game.tickUntil(game::hasLatestSnapshot);
            game.command(alice, "add_stress 100");
            game.tick(1);
            // Ten moves of 0.2 blocks, each followed by a tick, take sanity from 70 to 69; the
            // tolerance allows for rounding in the sum.
            for (int i = 0; i < 10; i++) {
                alice.method_5808(alice.method_23317() + 0.2, alice.method_23318(), alice.method_23321(), 0, 0);
                game.tick(1);
            }
            assertEquals(69.0, sanity(alice), 1e-9);
            // Ten ticks without moving leave sanity at 69.
            game.tick(10);
            assertEquals(69.0, sanity(alice), 1e-9);
        }
    }

    @Test
    void aBreakdownKillMovesTheKillersHarmfulEffectsToTheVictim() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            bob.method_5808(alice.method_23317() + 30, alice.method_23318(), alice.method_23321(), 0, 0);
            game.command(alice, "add_stress 100");
            alice.method_6092(new class_1293(class_1294.field_5911, 600, 0));
            // The snapshot is saved while Alice already carries both effects.
            game.saveLatest();
            bob.method_5808(alice.method_23317() + 2, alice.method_23318(), alice.method_23321(), 0, 0);
            // Bob is brought within 2 blocks, and 19 of his 20.0 are taken so that Alice's next
            // breakdown hit kills him.
            bob.method_5643(bob.method_37908().method_48963().method_48830(), 19f);
            // The killing hit comes at the end of one tick, the death rollback at the end of the next.
            game.tick(2);
            assertTrue(bob.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            assertTrue(bob.method_6059(class_1294.field_5911));
            assertFalse(alice.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            assertFalse(alice.method_6059(class_1294.field_5911));
        }
    }

    @Test
    void pressureRaisesTheTargetsNextRollbackStressUpToFiveCasts() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            class_3222 carol = game.join("Carol");
            game.tickUntil(game::hasLatestSnapshot);
            bob.method_5808(alice.method_23317() + 2, alice.method_23318(), alice.method_23321(), 0, 0);
            carol.method_5808(alice.method_23317() - 2, alice.method_23318(), alice.method_23321(), 0, 0);
            // Choice 0 selects pressure; encourage uses choice 1 below.
            choose(alice, 0);
            for (int i = 0; i < 5; i++) {
                // Casts alternate Bob, Carol, Bob, Carol, Bob, so the sixth, on Carol, is refused
                // after only two casts on her: the limit counts all targets together.
                assertEquals(class_1269.field_5812, use(alice, i % 2 == 0 ? bob : carol));
            }
            // Skipping the packets already sent to Alice lets messages(alice, from) see only the
            // reply to the sixth use.
            int from = alice.field_13987.sentPackets().size();
            assertEquals(class_1269.field_5814, use(alice, carol));
            assertEquals(List.of(KEY + "language_pressure.limit[5]"), TestGame.messages(alice, from));

            // Bob dies and his rollback runs within the tick, leaving him at 2.5 stress, while
            // Carol, still alive, stays at 0.0.
            bob.method_5643(bob.method_37908().method_48963().method_48830(), 1000f);
            game.tick(1);
            assertEquals(2.5, stress(bob));
            assertEquals(0.0, stress(carol));
        }
    }

    @Test
    void encourageGivesSanityAndTakesStressOncePerDuplicateClick() throws Exception {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            bob.method_5808(alice.method_23317() + 2, alice.method_23318(), alice.method_23321(), 0, 0);
            game.command(bob, "add_stress 30");
            // Bob starts this check at 30 stress and 100 - 50 = 50 sanity.
            game.command(bob, "dmg_reason 50");
            choose(alice, 1);
            int from = alice.field_13987.sentPackets().size();
            assertEquals(class_1269.field_5812, use(alice, bob));
            // Both uses succeed but apply once: 50 + 10 = 60 sanity and 30 - 10 = 20 stress, with
            // a single caster message.
            assertEquals(class_1269.field_5812, use(alice, bob));
            assertEquals(60.0, sanity(bob));
            assertEquals(20.0, stress(bob));
            assertEquals(List.of(KEY + "encourage.caster[10.0]"), TestGame.messages(alice, from));
            // After 160 ms the next use counts as new and adds 7 more: 60 + 7 = 67.
            Thread.sleep(160);
            use(alice, bob);
            assertEquals(67.0, sanity(bob));

            bob.method_5808(alice.method_23317() + 5, alice.method_23318(), alice.method_23321(), 0, 0);
            // At 5 blocks the use no longer succeeds, and at 2 blocks choice 7 gives the same
            // result, so both range and choice gate it.
            assertEquals(class_1269.field_5811, use(alice, bob));
            choose(alice, 7);
            bob.method_5808(alice.method_23317() + 2, alice.method_23318(), alice.method_23321(), 0, 0);
            assertEquals(class_1269.field_5811, use(alice, bob));
        }
    }

    @Test
    void encouragingAPlayerInBreakdownReleasesThem() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            // Bob enters breakdown 10 blocks away, the snapshot is saved in that state, and only
            // then is he brought within 2 blocks.
            bob.method_5808(alice.method_23317() + 10, alice.method_23318(), alice.method_23321(), 0, 0);
            game.command(bob, "add_stress 100");
            game.saveLatest();
            bob.method_5808(alice.method_23317() + 2, alice.method_23318(), alice.method_23321(), 0, 0);
            choose(alice, 1);
            int from = alice.field_13987.sentPackets().size();
            assertEquals(class_1269.field_5812, use(alice, bob));
            // A target in breakdown gets the release message instead of the usual caster message.
            assertEquals(List.of(KEY + "encouragement_release.caster"), TestGame.messages(alice, from));
            game.tick(1);
            // One tick later Bob is at 1.0 stress with no breakdown.
            assertEquals(1.0, stress(bob));
            assertFalse(bob.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
        }
    }

    @Test
    void deathRollbackGivesWitchFragranceThatLuresHostilesAndDarkensDaylight() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            alice.method_5643(alice.method_37908().method_48963().method_48830(), 1000f);
            game.tick(1);
            // After dying once and rolling back, Alice's fragrance reads 0 for its first layer;
            // Bob, who did not die, has none.
            assertEquals(0, alice.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT).method_5578());
            assertFalse(bob.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));

            class_3218 world = alice.method_51469();
            class_1642 near = zombie(world, alice.method_23317() + 5, alice.method_23318(), alice.method_23321());
            class_1642 far = zombie(world, alice.method_23317() + 20, alice.method_23318(), alice.method_23321());
            // After 21 ticks the zombie 5 blocks away carries the lure effect at 11 and returns
            // Alice from method_5968, while the one 20 blocks away gets no lure.
            game.tick(21);
            assertEquals(11, near.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5578());
            assertEquals(alice, near.method_5968());
            assertFalse(far.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT));

            class_2338 spot = alice.method_24515().method_10069(10, 0, 0);
            assertTrue(world.method_8530());
            // While the world reads daylight, the spot 10 blocks from Alice passes the hostile
            // spawn-light check and a spot 90 blocks away fails, so the darkening stays near the
            // bearer.
            assertTrue(class_1588.method_20679(world, spot, world.field_9229));
            assertFalse(class_1588.method_20679(world, spot.method_10069(80, 0, 0), world.field_9229));

            assertEquals(List.of(KEY + "witch_fragrance.cleared"), game.command(alice, "clear_majo"));
            assertFalse(alice.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
            // A second clear_majo finds nothing to remove, and after clearing, the near spot fails
            // the check again.
            assertEquals(List.of(KEY + "witch_fragrance.missing"), game.command(alice, "clear_majo"));
            assertFalse(class_1588.method_20679(world, spot, world.field_9229));
        }
    }

    @Test
    void witchFragranceBuffsHostilesFromTenLayersOn() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            game.tickUntil(game::hasLatestSnapshot);
            class_3218 world = alice.method_51469();
            for (int death = 0; death < 9; death++) {
                alice.method_5643(alice.method_37908().method_48963().method_48830(), 1000f);
                game.tick(1);
            }
            class_1642 nine = zombie(world, alice.method_23317() + 5, alice.method_23318(), alice.method_23321());
            game.tick(20);
            assertTrue(nine.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT));
            // The lure alone does not change this attribute below ten layers.
            assertEquals(3.0, nine.method_26825(class_5134.field_23721));

            alice.method_5643(alice.method_37908().method_48963().method_48830(), 1000f);
            game.tick(1);
            class_1642 ten = zombie(world, alice.method_23317() + 5, alice.method_23318(), alice.method_23321());
            game.tick(20);
            assertEquals(4.0, ten.method_26825(class_5134.field_23721));
            assertEquals(4, ten.method_6096());
            assertEquals(0.23 * 1.05, ten.method_26825(class_5134.field_23719), 1e-9);
        }
    }

    @Test
    void witchFragranceSpawnsHostilesByDayNearItsBearerAndAddsNightPassesInChunksInRange() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alice = game.join("Alice");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            alice.method_5643(alice.method_37908().method_48963().method_48830(), 1000f);
            game.tick(10);
            class_3218 world = alice.method_51469();
            // Once the rollback has settled them: far apart, and away from the world spawn, where nothing spawns.
            alice.method_5808(-500.5, alice.method_23318(), 0.5, 0, 0);
            bob.method_5808(500.5, alice.method_23318(), 0.5, 0, 0);
            game.tick(40);
            // After 40 ticks, hostiles have spawned near Alice, who carries the fragrance, and
            // none near Bob, 1000 blocks away.
            assertTrue(removeHostilesNear(world, alice) > 0);
            assertEquals(0, removeHostilesNear(world, bob));

            // 126.5 blocks up, only spawns right below are within 128 blocks: few enough to stay under the mob cap.
            world.method_29199(18000L);
            alice.method_5808(-500.5, alice.method_23318() + 126.5, 0.5, 0, 0);
            bob.method_5808(500.5, alice.method_23318(), 0.5, 0, 0);
            int nearAlice = 0;
            int nearBob = 0;
            // Counting over 200 ticks, with removal after each, sums many spawn rounds before the
            // two players are compared.
            for (int i = 0; i < 200; i++) {
                game.tick(1);
                nearAlice += removeHostilesNear(world, alice);
                nearBob += removeHostilesNear(world, bob);
            }
            // One layer: one extra pass in each chunk in range, about twice the spawns; none around Bob.
            assertTrue(nearAlice > 1.5 * nearBob, nearAlice + " near Alice, " + nearBob + " near Bob");
        }
    }

    /** Counts and removes the hostiles within 200 blocks, so the mob cap never stops the spawning. */
    private static int removeHostilesNear(class_3218 world, class_3222 player) {
        // Every entity of class_1588 or a subclass inside the player's box grown by 200 is
        // collected, and the always-true predicate filters nothing out.
        List<class_1588> hostiles = world.method_18023(class_5575.method_31795(class_1588.class), player.method_5829().method_1014(200), hostile -> true);
        // Removal happens after the search has returned its list.
        hostiles.forEach(class_1297::method_31472);
        return hostiles.size();
    }

    /**
     * Creates a zombie, places it at the given point with zero rotation and adds it to the world
     * so that later ticks reach it.
     */
    private static class_1642 zombie(class_3218 world, double x, double y, double z) {
        class_1642 zombie = class_1299.field_6051.method_5883(world);
        zombie.method_5808(x, y, z, 0, 0);
        world.method_8649(zombie);
        return zombie;
    }

    /**
     * Writes the choice index into a new buffer and delivers it on the social choice channel as if
     * the client had sent it.
     */
    private static void choose(class_3222 player, int choice) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(choice);
        ServerPlayNetworking.receive(player, ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID, buf);
    }

    /**
     * Interacts with the target through the player's field_13974 using class_1268.field_5808 and
     * returns the interaction result.
     */
    private static class_1269 use(class_3222 player, class_3222 target) {
        return player.field_13974.interactEntity(target, class_1268.field_5808);
    }

    /**
     * Walks all recorded packets in order and keeps the double from the last one sent to this
     * player on the channel, or null when there is none.
     */
    private static Double lastSynced(class_3222 player, class_2960 channel) {
        Double value = null;
        for (ServerPlayNetworking.SentPacket packet : ServerPlayNetworking.sent()) {
            if (packet.player().equals(player.method_5667()) && packet.channel().equals(channel)) {
                value = packet.buf().readDouble();
            }
        }
        return value;
    }

    /**
     * Casts the player to PlayerStressData to read stress; the cast fails if the player type does
     * not implement it.
     */
    private static double stress(class_3222 player) {
        return ((PlayerStressData) player).returnByDeath$getStress();
    }

    private static double sanity(class_3222 player) {
        return ((PlayerStressData) player).returnByDeath$getSanity();
    }
}
