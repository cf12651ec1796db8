/*
 * Runs the mod in a dedicated or integrated TestGame and checks the area rollback and Subaru mode
 * from outside. Each test feeds items, toggle packets, console and player commands and lethal
 * hits, then reads message keys, the last sync packet per channel, blocks, entities, attributes
 * and saved data files. The helpers note the player's sent packet count before acting, so they
 * return only the message keys produced by that action. Every test waits until hasLatestSnapshot
 * holds before changing anything, so later changes fall after a snapshot.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1642;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2540;
import net.minecraft.class_2595;
import net.minecraft.class_2675;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_8109;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlAreaSubaruTest {
    /**
     * Prefix of every message key the tests compare; arguments follow the key in brackets, as in
     * use_unlocked[1].
     */
    private static final String KEY = "message.return-by-death.";

    /**
     * A fresh folder for each test holds the world, so the data files read after a game closes
     * belong to that test alone.
     */
    @TempDir
    Path dir;

    /**
     * Follows one area from purchase to rollback: eating field_8463 gives one use, placing the
     * area spends it, and the lethal hit inside the area reverts a block set afterwards and puts
     * the player back where the area was placed.
     */
    @Test
    void goldenAppleBuysAnAreaThatTakesBackItsBlocksAndThePlayerOnDeath() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(List.of(KEY + "al_area.use_unlocked[1]"), eat(game, alex, class_1802.field_8463));
            assertTrue(alex.method_6047().method_7960());
            assertStatus(alex, false, 1, false);

            class_3218 world = alex.method_51469();
            class_243 spot = alex.method_19538();
            assertEquals(List.of(KEY + "al_area.placed"), toggle(alex));
            assertStatus(alex, true, 0, false);
            // The block goes 3 along x from the player, and the player then moves to +5, +2; the
            // test expects both offsets to lie inside the area.
            class_2338 pos = alex.method_24515().method_10069(3, 0, 0);
            world.method_8501(pos, class_2246.field_10340.method_9564());
            alex.method_5814(spot.field_1352 + 5, spot.field_1351, spot.field_1350 + 2);

            // The packet count is taken before the hit, so only messages from the death onward are
            // searched for rollback_triggered.
            int from = alex.field_13987.sentPackets().size();
            // The call is expected to return false, and a single tick later the block and the
            // position are already restored.
            assertFalse(alex.method_5643(new class_8109(world.method_30349()).method_48830(), 1000f));
            game.tick(1);
            assertTrue(world.method_8320(pos).method_26215());
            assertEquals(spot, alex.method_19538());
            assertTrue(TestGame.messages(alex, from).contains(KEY + "al_area.rollback_triggered"));
        }
        // Read after the try block has closed the game; the saved record still holds the Area
        // compound with Uses at 0, so the rollback did not give the spent use back.
        class_2487 saved = class_2507.method_30613(dir.resolve("world/data/return-by-death_al_area.dat").toFile());
        // Players is read as a list of compounds (tag type 10), and its first entry is Alex's, the
        // only player in this game.
        class_2487 player = saved.method_10562("data").method_10554("Players", 10).method_10602(0);
        assertEquals(0, player.method_10550("Uses"));
        assertTrue(player.method_10573("Area", 10));
    }

    /**
     * Checks that a death in one's own area restores chest contents and entity health, removes an
     * entity spawned after placing, and cuts attack damage by a fixed step each time, even when
     * world restoring is switched off by config.
     */
    @Test
    void deathInTheOwnAreaRestoresChestsAndEntitiesAndWeakensMoreEachTime() throws IOException {
        // This config file lives outside the temporary folder, which is why the finally block
        // deletes it and reloads.
        Path config = FabricLoader.getInstance().getConfigDir().resolve("return-by-death/server.json");
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            eat(game, alex, class_1802.field_8463);
            class_3218 world = alex.method_51469();
            class_2338 chestPos = alex.method_24515().method_10069(2, 0, 2);
            world.method_8501(chestPos, class_2246.field_10034.method_9564());
            ((class_2595) world.method_8321(chestPos)).method_5447(0, new class_1799(class_1802.field_8463, 5));
            // The kept zombie exists before the area is placed, and its health at that point is
            // what the rollback must bring back.
            class_1642 kept = TestGame.spawnZombie(world, chestPos.method_10069(2, 0, 0));
            float health = kept.method_6032();
            // The area is placed only after the chest and the kept zombie are set up, so both
            // belong to the state it restores.
            toggle(alex);

            ((class_2595) world.method_8321(chestPos)).method_5434(0, 3);
            // Changes made after placing: 3 items leave slot 0 (5 down to 2, as the restore_world
            // false case shows), the kept zombie drops to 4 health, and a new zombie appears.
            kept.method_6033(4.0F);
            class_1642 spawned = TestGame.spawnZombie(world, chestPos.method_10069(-4, 0, 0));
            die(game, alex);
            assertEquals(5, ((class_2595) world.method_8321(chestPos)).method_5438(0).method_7947());
            // The zombie is fetched again by its UUID rather than through the old reference, so
            // the check holds whether the rollback kept that entity object or replaced it.
            assertEquals(health, ((class_1642) world.method_14190(kept.method_5667())).method_6032());
            // The zombie spawned after placing must report method_31481 true, while the kept one
            // can still be found by UUID.
            assertTrue(spawned.method_31481());
            // Attack damage falls to 0.98 and then 0.96, a fixed 0.02 per death: a compounding 2%
            // cut would give 0.98 × 0.98 = 0.9604, which is outside the 1e-9 tolerance.
            assertEquals(0.98, attackDamage(alex), 1e-9);
            die(game, alex);
            assertEquals(0.96, attackDamage(alex), 1e-9);
            try {
                // restore_world false is written and Restart_RBD reloads it; the chest then keeps
                // its 2 items and the new zombie stays, yet damage still drops to 0.94, so the
                // weakening does not depend on world restoring.
                Files.writeString(config, "{\"al_area_rollback\": {\"restore_world\": false}}");
                game.console("Restart_RBD");
                ((class_2595) world.method_8321(chestPos)).method_5434(0, 3);
                spawned = TestGame.spawnZombie(world, chestPos.method_10069(-4, 0, 0));
                die(game, alex);
                assertEquals(2, ((class_2595) world.method_8321(chestPos)).method_5438(0).method_7947());
                assertFalse(spawned.method_31481());
                assertEquals(0.94, attackDamage(alex), 1e-9);
            } finally {
                // The config is removed and reloaded even when an assertion fails, so later tests
                // do not run with this override.
                Files.deleteIfExists(config);
                game.console("Restart_RBD");
            }
        }
    }

    /**
     * Checks the refusals: no uses, a spot at y 330 outside the world bounds, and an area that
     * would overlap another player's. A refused toggle leaves the status unchanged, and toggling
     * an active area removes it. AI_delete is refused from a player and runs from the console.
     */
    @Test
    void areaRefusalsCancelAndConsoleDelete() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(List.of(KEY + "al_area.no_uses"), toggle(alex));
            // field_8367 unlocks a permanent area, which the status later shows as a true third
            // field with 0 uses.
            assertEquals(List.of(KEY + "al_area.permanent_unlocked"), eat(game, alex, class_1802.field_8367));
            eat(game, bob, class_1802.field_8463);
            class_243 spot = alex.method_19538();

            alex.method_5814(spot.field_1352, 330, spot.field_1350);
            assertEquals(List.of(KEY + "al_area.world_bounds"), toggle(alex));
            alex.method_5814(spot.field_1352, spot.field_1351, spot.field_1350);
            // With the permanent unlock, placing, removing and placing again all succeed without
            // any uses.
            assertEquals(List.of(KEY + "al_area.placed"), toggle(alex));
            assertEquals(List.of(KEY + "al_area.removed"), toggle(alex));
            assertEquals(List.of(KEY + "al_area.placed"), toggle(alex));
            assertStatus(alex, true, 0, true);

            // Bob stands 18 along x from Alex's placement spot, close enough for the overlap
            // refusal, and the refusal leaves his one use unspent.
            bob.method_5814(spot.field_1352 + 18, spot.field_1351, spot.field_1350);
            assertEquals(List.of(KEY + "al_area.overlap"), toggle(bob));
            assertStatus(bob, false, 1, false);

            assertEquals(List.of(KEY + "snapshot.command.dedicated_console_only"), game.command(bob, "AI_delete"));
            assertStatus(alex, true, 0, true);
            // The console reply counts one deleted area; Alex's area goes inactive while the
            // permanent flag stays, and Bob can now place where he was refused before.
            assertEquals(KEY + "al_area.delete_all_done[1]", game.console("AI_delete"));
            assertStatus(alex, false, 0, true);
            assertEquals(List.of(KEY + "al_area.placed"), toggle(bob));
        }
    }

    /**
     * The console turns Subaru mode on: one player becomes Subaru and the others get true on the
     * sync channel. When a non-Subaru player dies, the test expects a hardcore_death message, game
     * mode field_9219, one corpse and an entry in deadHardcorePlayers. Turning the mode off gives
     * that player field_9215 back and writes active false.
     */
    @Test
    void subaruModeTurnsOtherPlayersDeathsIntoCorpsesAndSpectators() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(List.of(KEY + "snapshot.command.dedicated_console_only"), game.command(alex, "Subaru_mode on"));
            String reply = game.console("Subaru_mode on");
            Path state = dir.resolve("world/.return_by_death/subaru_mode.json");
            JsonObject json = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
            assertTrue(json.get("active").getAsBoolean());
            // The saved JSON says which of the two players was picked, because the test does not
            // fix the choice.
            class_3222 subaru = json.get("subaruUuid").getAsString().equals(alex.method_5667().toString()) ? alex : bob;
            class_3222 other = subaru == alex ? bob : alex;
            assertEquals(KEY + "subaru.enabled[" + subaru.method_7334().getName() + "]", reply);
            // The sync boolean is false for Subaru and true for everyone else.
            assertFalse(lastSent(subaru, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID).readBoolean());
            assertTrue(lastSent(other, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID).readBoolean());

            int from = other.field_13987.sentPackets().size();
            class_3218 world = other.method_51469();
            assertFalse(other.method_5643(new class_8109(world.method_30349()).method_48830(), 1000f));
            // Five ticks give the death handling time to run before messages, game modes and
            // corpses are checked.
            game.tick(5);
            assertEquals(List.of(KEY + "subaru.hardcore_death"), TestGame.messages(other, from));
            assertEquals(class_1934.field_9219, other.field_13974.method_14257());
            assertEquals(class_1934.field_9215, subaru.field_13974.method_14257());
            assertEquals(1, corpses(world, other));
            json = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
            assertEquals(other.method_5667().toString(), json.getAsJsonArray("deadHardcorePlayers").get(0).getAsString());

            assertEquals(KEY + "subaru.disabled", game.console("Subaru_mode off"));
            assertEquals(class_1934.field_9215, other.field_13974.method_14257());
            assertFalse(JsonParser.parseString(Files.readString(state)).getAsJsonObject().get("active").getAsBoolean());
            assertFalse(lastSent(other, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID).readBoolean());
        }
    }

    /**
     * With Alex alone made Subaru, his death leaves a corpse playing COME_DOWN_ID and sends a
     * freeze of animation + 25 ticks. Counting the tick inside die, the block set after the
     * snapshot survives animation + 20 ticks and is gone after animation + 21. At that point Alex
     * also has field_9215 back and his corpse is removed.
     */
    @Test
    void subarusOwnDeathLeavesTheCorpseFreezesInputThenRollsTheWorldBackWhenItsAnimationEnds() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(KEY + "subaru.enabled[Alex]", game.console("Subaru_mode on"));
            class_3218 world = alex.method_51469();
            class_2338 pos = alex.method_24515().method_10069(3, 0, 0);
            world.method_8501(pos, class_2246.field_10340.method_9564());

            die(game, alex);
            SubaruCorpseEntity corpse = (SubaruCorpseEntity) StreamSupport.stream(world.method_27909().spliterator(), false)
                    .filter(SubaruCorpseEntity.class::isInstance).findFirst().orElseThrow();
            int animation = corpse.getAnimationDurationTicks();
            assertEquals(CorpseAnimationDefinitions.COME_DOWN_ID, corpse.getAnimationId());
            // The freeze length is read as a varint from the last packet on the freeze channel.
            assertEquals(animation + 25, lastSent(alex, ReturnByDeathMod.FREEZE_INPUT_PACKET_ID).method_10816());
            assertEquals(class_1934.field_9219, alex.field_13974.method_14257());
            game.tick(animation + 19);
            assertFalse(world.method_8320(pos).method_26215());
            // This single extra tick shows the rollback comes exactly here and not one tick
            // earlier.
            game.tick(1);
            assertTrue(world.method_8320(pos).method_26215());
            assertEquals(class_1934.field_9215, alex.field_13974.method_14257());
            assertEquals(0, corpses(world, alex));
        }
    }

    /**
     * On an integrated server the host alone is refused, and a guest is refused as not being the
     * host. The host can turn the mode on once a guest is present. After the guest is passed to
     * method_14611 and one tick runs, the saved state is inactive.
     */
    @Test
    void subaruModeOnAnIntegratedServerNeedsTheHostAndASecondPlayer() throws IOException {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            assertEquals(List.of(KEY + "subaru.singleplayer_disabled"), game.command(host, "Subaru_mode on"));
            class_3222 guest = game.join("Guest");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(List.of(KEY + "snapshot.command.local_host_only"), game.command(guest, "Subaru_mode on"));
            assertEquals(List.of(KEY + "subaru.enabled[Host]"), game.command(host, "Subaru_mode on"));
            assertFalse(lastSent(host, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID).readBoolean());
            assertTrue(lastSent(guest, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID).readBoolean());

            game.server.method_3760().method_14611(guest);
            game.tick(1);
            Path state = dir.resolve("world/.return_by_death/subaru_mode.json");
            assertFalse(JsonParser.parseString(Files.readString(state)).getAsJsonObject().get("active").getAsBoolean());
        }
    }

    /**
     * Puts the item in the main hand and starts using it, then ticks 32 times and returns only the
     * message keys sent during those ticks.
     */
    private static List<String> eat(TestGame game, class_3222 player, class_1792 apple) {
        player.method_6122(class_1268.field_5808, new class_1799(apple));
        player.method_6019(class_1268.field_5808);
        int from = player.field_13987.sentPackets().size();
        game.tick(32);
        return TestGame.messages(player, from);
    }

    /**
     * Expects the 1000 hit to return false, then ticks once so the mod's handling of it has run.
     */
    private static void die(TestGame game, class_3222 player) {
        assertFalse(player.method_5643(new class_8109(player.method_51469().method_30349()).method_48830(), 1000f));
        game.tick(1);
    }

    /**
     * Returns method_6194 of the field_23721 attribute, the value that the weakening checks
     * compare.
     */
    private static double attackDamage(class_3222 player) {
        return player.method_5996(class_5134.field_23721).method_6194();
    }

    /**
     * Delivers an empty toggle packet as if the client had sent it; the reply is read without
     * ticking, so the handler answers within receive.
     */
    private static List<String> toggle(class_3222 player) {
        int from = player.field_13987.sentPackets().size();
        ServerPlayNetworking.receive(player, ReturnByDeathMod.AL_AREA_TOGGLE_PACKET_ID, PacketByteBufs.empty());
        return TestGame.messages(player, from);
    }

    /**
     * Reads the latest status sync in the order it was written: the active flag, the uses as a
     * varint, then the permanent flag.
     */
    private static void assertStatus(class_3222 player, boolean active, int uses, boolean permanent) {
        class_2540 buf = lastSent(player, ReturnByDeathMod.AL_AREA_STATUS_SYNC_PACKET_ID);
        assertEquals(List.of(active, uses, permanent), List.of(buf.readBoolean(), buf.method_10816(), buf.readBoolean()));
    }

    /**
     * Picks the last packet sent to this player's UUID on the given channel, and throws if there
     * is none.
     */
    private static class_2540 lastSent(class_3222 player, class_2960 channel) {
        return ServerPlayNetworking.sent().stream()
                .filter(packet -> packet.player().equals(player.method_5667()) && packet.channel().equals(channel))
                .reduce((first, second) -> second).orElseThrow().buf();
    }

    /**
     * Counts the corpses owned by the player; a corpse with no owner makes orElseThrow fail the
     * test.
     */
    private static long corpses(class_3218 world, class_3222 owner) {
        return StreamSupport.stream(world.method_27909().spliterator(), false)
                .filter(entity -> entity instanceof SubaruCorpseEntity corpse && corpse.getOwnerUuid().orElseThrow().equals(owner.method_5667()))
                .count();
    }

    /**
     * Within 30 ticks, collects the ticks in which Alex gets class_2675 packets, each with
     * field_11249 and count 1, whose x values span the centre ± RADIUS. Offsets of 10 and 20 from
     * the first such tick mean exactly three sends, ten ticks apart. Bob stands 2 blocks away and
     * receives none of them.
     */
    @Test
    void placedAreaOutlineIsSentToItsOwnerAloneEveryTenTicks() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 alex = game.join("Alex");
            class_3222 bob = game.join("Bob");
            game.tickUntil(game::hasLatestSnapshot);
            eat(game, alex, class_1802.field_8463);
            bob.method_5814(alex.method_23317() + 2, alex.method_23318(), alex.method_23321());
            class_2338 center = alex.method_24515();
            assertEquals(List.of(KEY + "al_area.placed"), toggle(alex));
            int bobFrom = bob.field_13987.sentPackets().size();
            List<Integer> ticks = new ArrayList<>();
            for (int tick = 0; tick < 30; tick++) {
                int from = alex.field_13987.sentPackets().size();
                game.tick(1);
                List<class_2675> outline = alex.field_13987.sentPackets().subList(from, alex.field_13987.sentPackets().size()).stream()
                        .filter(class_2675.class::isInstance).map(class_2675.class::cast).toList();
                if (outline.isEmpty()) {
                    continue;
                }
                ticks.add(tick);
                assertTrue(outline.stream().allMatch(packet -> packet.method_11551() == class_2398.field_11249 && packet.method_11545() == 1));
                int radius = AlAreaRollbackState.RADIUS;
                // The + 0.5 places outline points at block centres: for example, a centre x of 100
                // with a radius of 5 would give 95.5 to 105.5.
                assertEquals(center.method_10263() - radius + 0.5, outline.stream().mapToDouble(class_2675::method_11544).min().orElseThrow());
                assertEquals(center.method_10263() + radius + 0.5, outline.stream().mapToDouble(class_2675::method_11544).max().orElseThrow());
            }
            assertEquals(List.of(10, 20), ticks.stream().skip(1).map(tick -> tick - ticks.get(0)).toList());
            assertTrue(bob.field_13987.sentPackets().subList(bobFrom, bob.field_13987.sentPackets().size()).stream().noneMatch(class_2675.class::isInstance));
        }
    }
}
