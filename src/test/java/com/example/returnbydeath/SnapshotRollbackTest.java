/*
 * Checks that the mod keeps a base and a latest snapshot under world/.return_by_death. When die()
 * is called, the mod must roll the world and the player back to the latest snapshot, and the
 * player must stay alive. Most tests change things after game.saveLatest(), call die, tick once,
 * and assert the saved state is back: blocks, a chest slot, entities, Counter's saved data, world
 * values, player data and the packets sent. latestSaved polls state.json so tests can wait for a
 * new latest snapshot after bed use, sleep or the final rollback. Tests that change server.json
 * restore it through Restart_RBD in finally.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1541;
import net.minecraft.class_161;
import net.minecraft.class_1642;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_18;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2596;
import net.minecraft.class_2767;
import net.minecraft.class_2770;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3445;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotRollbackTest {
    private static final String KEY = "message.return-by-death.";

    @TempDir
    Path dir;

    /** A third-party mod's saved data. */
    static final class Counter extends class_18 {
        /**
         * read and method_75 store this under the int key "value".
         */
        int value;

        static Counter read(class_2487 nbt) {
            Counter counter = new Counter();
            counter.value = nbt.method_10550("value");
            return counter;
        }

        @Override
        public class_2487 method_75(class_2487 nbt) {
            nbt.method_10569("value", value);
            return nbt;
        }
    }

    /** latestTimestamp in state.json (0 while the file is missing or being written). */
    private static long latestSaved(Path runDir) {
        try {
            return JsonParser.parseString(Files.readString(runDir.resolve("world/.return_by_death/state.json")))
                    .getAsJsonObject().get("latestTimestamp").getAsLong();
        } catch (IOException | RuntimeException exception) {
            return 0L;
        }
    }

    /**
     * Expects method_5643 with an amount of 1000 to return false and the player to stay
     * method_5805 true; the rollback tests rely on this outcome.
     */
    private static void die(class_3222 player) {
        assertFalse(player.method_5643(player.method_37908().method_48963().method_48830(), 1000.0F));
        assertTrue(player.method_5805());
    }

    private static class_2248 block(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26204();
    }

    @Test
    void firstJoinWritesBaseThenLatestSnapshot() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            Path mod = dir.resolve("world/.return_by_death");
            JsonObject state = JsonParser.parseString(Files.readString(mod.resolve("state.json"))).getAsJsonObject();
            assertTrue(state.get("hasBaseSnapshot").getAsBoolean());
            // The base snapshot may not be newer than the latest one.
            assertTrue(state.get("baseTimestamp").getAsLong() <= state.get("latestTimestamp").getAsLong());
            assertTrue(Files.isRegularFile(mod.resolve("snapshot_0/level.dat")));
            assertTrue(Files.isRegularFile(mod.resolve("snapshot_1/level.dat")));
            assertTrue(Files.isRegularFile(mod.resolve("snapshot_0_runtime.nbt")));
            assertTrue(Files.isRegularFile(mod.resolve("snapshot_1_runtime.nbt")));
            // The latest copy must not contain the mod's own folder, so snapshots do not nest
            // inside each other.
            assertFalse(Files.exists(mod.resolve("snapshot_1/.return_by_death")));
        }
    }

    @Test
    void bedUseSavesLatestAfterTheCountdown() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.tickUntil(game::hasLatestSnapshot);
            long first = latestSaved(dir);
            class_3218 world = host.method_51469();
            // The bed is placed two blocks along the first axis from the host and used with the
            // main hand against its top face.
            class_2338 bed = host.method_24515().method_10069(2, 0, 0);
            world.method_8501(bed, class_2246.field_10120.method_9564());
            host.field_13974.method_14262(host, world, host.method_6047(), class_1268.field_5808,
                    new class_3965(class_243.method_24953(bed), class_2350.field_11036, bed, false));
            // No new latest snapshot after 190 ticks. After 210 more, 400 in all, the test waits
            // for the timestamp to change, so the save comes after tick 190.
            game.tick(190);
            assertEquals(first, latestSaved(dir));
            game.tick(210);
            game.tickUntil(() -> latestSaved(dir) != first);
        }
    }

    @Test
    void sleepingThroughTheNightSavesLatestAfterTheCountdown() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            long first = latestSaved(dir);
            class_3218 world = player.method_51469();
            // The value 13000 is set before the bed is used, and method_6113 is then expected to
            // report true.
            world.method_29199(13000L);
            game.tick(1);
            class_2338 bed = player.method_24515().method_10069(2, 0, 0);
            world.method_8501(bed, class_2246.field_10120.method_9564());
            player.field_13974.method_14262(player, world, player.method_6047(), class_1268.field_5808,
                    new class_3965(class_243.method_24953(bed), class_2350.field_11036, bed, false));
            assertTrue(player.method_6113());
            // The timestamp is unchanged through 295 ticks; the save is awaited only after 110
            // more, 405 in all.
            game.tick(295);
            assertEquals(first, latestSaved(dir));
            game.tick(110);
            game.tickUntil(() -> latestSaved(dir) != first);
        }
    }

    @Test
    void deathRollsTheWorldAndThePlayerBackToTheLatestSnapshot() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3218 world = game.server.method_30002();
            // The chest sits 200 along the first axis from method_43126's point. It, its 5 items
            // and the counter's value 1 all exist before the player joins, so the snapshots hold
            // them.
            class_2338 chestPos = world.method_43126().method_10069(200, 0, 0);
            world.method_8501(chestPos, class_2246.field_10034.method_9564());
            ((class_2595) world.method_8321(chestPos)).method_5447(0, new class_1799(class_1802.field_8463, 5));
            Counter counter = world.method_17983().method_17924(Counter::read, Counter::new, "rbd_test_counter");
            counter.value = 1;
            counter.method_80();
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            // Health 13 and this position are what saveLatest records, and the later checks expect
            // both back.
            player.method_6033(13.0F);
            class_243 start = player.method_19538();
            game.saveLatest();

            class_2338 placed = world.method_43126().method_10069(3, 0, 0);
            world.method_8501(placed, class_2246.field_10340.method_9564());
            ((class_2595) world.method_8321(chestPos)).method_5434(0, 3);
            class_1642 zombie = TestGame.spawnZombie(world, chestPos.method_10069(2, 0, 0));
            counter.value = 7;
            counter.method_80();
            // Moves the player 20 along the first axis so the position check shows a real return.
            player.method_5808(start.field_1352 + 20.0, start.field_1351, start.field_1350, 0.0F, 0.0F);
            // Packets before this index were sent before the death, and only the rest is searched.
            // ServerPlayNetworking is cleared for the same reason.
            int packets = player.field_13987.sentPackets().size();
            ServerPlayNetworking.clearSent();

            die(player);
            game.tick(1);

            // Every change since saveLatest must be undone within one tick. The placed block is
            // field_10124 again and the chest count is back to 5. The zombie is removed and no
            // longer found by its UUID, and the counter read from storage again holds 1.
            assertEquals(class_2246.field_10124, block(world, placed));
            assertEquals(5, ((class_2595) world.method_8321(chestPos)).method_5438(0).method_7947());
            assertTrue(zombie.method_31481());
            assertNull(world.method_14190(zombie.method_5667()));
            assertEquals(1, world.method_17983().method_20786(Counter::read, "rbd_test_counter").value);
            assertEquals(13.0F, player.method_6032());
            // method_5649 must stay below 0.01 around the saved start position.
            assertTrue(player.method_5649(start.field_1352, start.field_1351, start.field_1350) < 0.01);
            // field_5916 is the effect that the apply_nausea switch turns off in
            // eachDeathRollbackSwitchTurnsItsPartOff.
            assertTrue(player.method_6059(class_1294.field_5916));
            List<class_2596<?>> sent = player.field_13987.sentPackets().subList(packets, player.field_13987.sentPackets().size());
            // Among the new packets the reload sound must be both stopped and played. The
            // rollback_flash payload must go to this player's UUID.
            assertTrue(sent.stream().anyMatch(p -> p instanceof class_2770 stop && stop.method_11904().equals(ReturnByDeathMod.RELOAD_SOUND_ID)));
            assertTrue(sent.stream().anyMatch(p -> p instanceof class_2767 play && play.method_11894().comp_349() == ReturnByDeathMod.RELOAD_SOUND_EVENT));
            assertTrue(ServerPlayNetworking.sent().stream().anyMatch(p -> p.player().equals(player.method_5667())
                    && p.channel().equals(new class_2960("return-by-death", "rollback_flash"))));
        }
    }

    @Test
    void deathRestoresTheServerWorldAndPlayerState() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            game.tickUntil(game::hasLatestSnapshot);
            class_2960 id = new class_2960("return-by-death", "test");
            class_3445<class_2960> jumps = class_3445.custom(new class_2960("jump"));
            // Each value set here before saveLatest is changed afterwards and asserted back after
            // the rollback. 1000 becomes 13000, the method_27910 arguments flip, and the
            // method_8621 value drops from 500 to 100. The kills objective is removed, an entry is
            // added under id, the player's mode and an advancement criterion change, and the jump
            // stat rises from 3 to 10.
            world.method_29199(1000L);
            world.method_27910(6000, 0, false, false);
            world.method_8621().method_11969(500.0);
            game.server.method_3845().addObjective("kills", class_2561.method_43470("Kills"));
            player.method_14248().method_15023(player, jumps, 3);
            game.saveLatest();

            world.method_29199(13000L);
            world.method_27910(0, 6000, true, true);
            world.method_8621().method_11969(100.0);
            game.server.method_3845().method_1194(game.server.method_3845().method_1170("kills"));
            game.server.method_3837().method_12970(id, class_2561.method_43470("Bar"));
            world.method_19495().method_16540(player);
            player.method_7336(class_1934.field_9216);
            player.method_14236().method_12878(new class_161(id), "test");
            player.method_14248().method_15023(player, jumps, 10);

            die(player);
            game.tick(1);

            // Only needs to be below 13000, since ticks pass after saveLatest.
            assertTrue(world.method_8532() < 13000L);
            assertFalse(world.method_8401().method_156() || world.method_8401().method_203());
            assertEquals(500.0, world.method_8621().method_11965());
            assertNotNull(game.server.method_3845().method_1170("kills"));
            assertNull(game.server.method_3837().method_12971(id));
            assertNull(world.method_19502(player.method_24515()));
            assertEquals(class_1934.field_9215, player.field_13974.method_14257());
            // The criterion granted under id must no longer count as done, and the jump stat must
            // be back to 3.
            assertFalse(player.method_14236().isDone(id));
            assertEquals(3, player.method_14248().method_15025(jumps));
        }
    }

    @Test
    void entitiesNearTheRollbackPointFreezeForASecond() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            game.tickUntil(game::hasLatestSnapshot);
            die(player);
            game.tick(1);
            // Both zombies are spawned after the rollback: one 3 and one 100 along the first axis
            // from the player.
            class_1642 near = TestGame.spawnZombie(world, player.method_24515().method_10069(3, 0, 0));
            class_1642 far = TestGame.spawnZombie(world, player.method_24515().method_10069(100, 0, 0));
            game.tick(10);
            // The near zombie's field_6012 stays 0 for 10 ticks while the far one reaches 10, one
            // per tick. After 20 more ticks, 30 in all, the near one must have started counting.
            assertEquals(0, near.field_6012);
            assertEquals(10, far.field_6012);
            game.tick(20);
            assertTrue(near.field_6012 > 0);
        }
    }

    @Test
    void blocksAnExplosionDestroyedComeBack() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            game.tickUntil(game::hasLatestSnapshot);
            class_2338 wall = world.method_43126().method_10069(20, 0, 0);
            world.method_8501(wall, class_2246.field_10340.method_9564());
            // Records the block under the wall so the restore is checked against the actual ground
            // type.
            class_2248 ground = block(world, wall.method_10074());
            game.saveLatest();

            class_1541 tnt = class_1299.field_6063.method_5883(world);
            // The TNT sits one above the wall with method_6967 set to 1, so a single tick turns
            // both the wall and the block under it into field_10124.
            tnt.method_5808(wall.method_10263() + 0.5, wall.method_10264() + 1, wall.method_10260() + 0.5, 0.0F, 0.0F);
            tnt.method_6967(1);
            assertTrue(world.method_8649(tnt));
            game.tick(1);
            assertEquals(class_2246.field_10124, block(world, wall));
            assertEquals(class_2246.field_10124, block(world, wall.method_10074()));

            die(player);
            game.tick(1);

            assertEquals(class_2246.field_10340, block(world, wall));
            assertEquals(ground, block(world, wall.method_10074()));
        }
    }

    @Test
    void manyFastDeathsEndInTheFinalRollbackToBase() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            game.tickUntil(game::hasLatestSnapshot);
            // This block and the player Late both come after the base snapshot but before
            // saveLatest, so the latest snapshot holds them and the base does not.
            class_2338 sinceBase = world.method_43126().method_10069(3, 0, 3);
            world.method_8501(sinceBase, class_2246.field_10340.method_9564());
            class_3222 late = game.join("Late");
            game.saveLatest();

            die(player);
            game.tick(1);
            die(player);
            game.tick(1);
            // Two deaths lower method_6063 to 19. With apply_frequent_max_health_penalty off, the
            // switch test keeps 20 after two deaths.
            assertEquals(19.0F, player.method_6063());
            // Dedicated: 10 fast deaths force the spawn, 10 more there bring the final rollback on the 21st.
            for (int death = 3; death < 21; death++) {
                die(player);
                game.tick(1);
            }
            // After 20 deaths the world still matches the latest snapshot.
            assertEquals(class_2246.field_10340, block(world, sinceBase));
            // The packet index and latest timestamp are taken just before the 21st death so its
            // effects can be told apart.
            int packets = player.field_13987.sentPackets().size();
            long saved = latestSaved(dir);
            // Late gets a field_5911 effect lasting 600 just before the final rollback, and it
            // must be gone afterwards.
            late.method_6092(new class_1293(class_1294.field_5911, 600, 0));
            die(player);
            game.tick(1);

            assertEquals(class_2246.field_10124, block(world, sinceBase));
            // A player the base snapshot does not hold starts over, with no effects left.
            assertTrue(late.method_6026().isEmpty());
            // A new latest snapshot is written after the final rollback, and the new packets must
            // include a stop for SATELLA_FINAL_ROLLBACK_SOUND_ID.
            game.tickUntil(() -> latestSaved(dir) != saved);
            assertTrue(player.field_13987.sentPackets().subList(packets, player.field_13987.sentPackets().size()).stream()
                    .anyMatch(p -> p instanceof class_2770 stop && stop.method_11904().equals(ReturnByDeathMod.SATELLA_FINAL_ROLLBACK_SOUND_ID)));
        }
    }

    @Test
    void snapshotsSurviveAServerRestart() {
        // Declared outside both try blocks so the second run can check the position saved by the
        // first.
        class_243 saved;
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            class_243 spawn = player.method_19538();
            // The saved position is 6 along the first axis from spawn. In the second run the
            // player is moved 20 beyond it before the death.
            saved = new class_243(spawn.field_1352 + 6.0, spawn.field_1351, spawn.field_1350);
            player.method_5808(saved.field_1352, saved.field_1351, saved.field_1350, 0.0F, 0.0F);
            game.saveLatest();
        }
        // A second TestGame on the same directory must load the latest snapshot from disk: the
        // block placed only in this run vanishes and the player returns to saved.
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            class_2338 placed = world.method_43126().method_10069(3, 0, 0);
            world.method_8501(placed, class_2246.field_10340.method_9564());
            player.method_5808(saved.field_1352 + 20.0, saved.field_1351, saved.field_1350, 0.0F, 0.0F);

            die(player);
            game.tick(1);

            assertEquals(class_2246.field_10124, block(world, placed));
            assertTrue(player.method_5649(saved.field_1352, saved.field_1351, saved.field_1350) < 0.01);
        }
    }

    @Test
    void saveLoadAndLoadSaveAnswerTheConsole() throws IOException {
        try (TestGame game = TestGame.dedicated(dir)) {
            // Before any player joins there is no snapshot, so load_save answers missing.
            assertEquals(KEY + "snapshot.load.missing", game.console("load_save"));
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            class_3218 world = player.method_51469();
            class_2338 pos = world.method_43126().method_10069(3, 0, 0);
            world.method_8501(pos, class_2246.field_10340.method_9564());

            game.saveLatest();
            List<String> lines = game.server.consoleLines();
            // saveLatest must leave started and done as the last two console lines.
            assertEquals(List.of(KEY + "snapshot.save.started", KEY + "snapshot.save.done"), lines.subList(lines.size() - 2, lines.size()));
            // A save whose copy fails (a link in the world that leads nowhere) keeps the last snapshot.
            Path link = Files.createSymbolicLink(dir.resolve("world/moved_pack"), dir.resolve("nowhere"));
            // Lines are counted before save_load, which answers over later ticks; the second new
            // line must be failed.
            int before = lines.size();
            game.console("save_load");
            game.tickUntil(() -> game.server.consoleLines().size() > before + 1);
            assertEquals(KEY + "snapshot.save.failed", game.server.consoleLines().get(before + 1));
            // The failed save keeps the previous latest snapshot on disk.
            assertTrue(Files.isRegularFile(dir.resolve("world/.return_by_death/snapshot_1/level.dat")));
            // Removing the link lets later saves work. The two block changes give load_save
            // something to undo.
            Files.delete(link);
            world.method_8501(pos, class_2246.field_10124.method_9564());
            world.method_8501(pos.method_10084(), class_2246.field_10566.method_9564());

            // load_save answers latest_done and puts both positions back: field_10340 at pos and
            // field_10124 above it.
            assertEquals(KEY + "snapshot.load.latest_done", game.console("load_save"));
            assertEquals(class_2246.field_10340, block(world, pos));
            assertEquals(class_2246.field_10124, block(world, pos.method_10084()));
        }
    }

    @Test
    void snapshotCommandsAreRefusedForOtherSenders() {
        // Each server gets its own subdirectory of the temp directory, since both run in this one
        // test.
        try (TestGame game = TestGame.dedicated(dir.resolve("dedicated"))) {
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            // On a dedicated server any player is refused with dedicated_console_only. On an
            // integrated server a guest, not the host, gets local_host_only.
            assertEquals(List.of(KEY + "snapshot.command.dedicated_console_only"), game.command(player, "save_load"));
            assertEquals(List.of(KEY + "snapshot.command.dedicated_console_only"), game.command(player, "load_save"));
        }
        try (TestGame game = TestGame.integrated(dir.resolve("integrated"), "Host")) {
            class_3222 guest = game.join("Guest");
            game.tickUntil(game::hasLatestSnapshot);
            assertEquals(List.of(KEY + "snapshot.command.local_host_only"), game.command(guest, "save_load"));
            assertEquals(List.of(KEY + "snapshot.command.local_host_only"), game.command(guest, "load_save"));
        }
    }

    @Test
    void eachDeathRollbackSwitchTurnsItsPartOff() throws IOException {
        // This is the server.json that Restart_RBD rereads. The finally block deletes it and
        // restarts so later tests see defaults.
        Path config = FabricLoader.getInstance().getConfigDir().resolve("return-by-death/server.json");
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            class_3218 world = player.method_51469();
            class_2338 spawn = world.method_43126();
            game.tickUntil(game::hasLatestSnapshot);
            try {
                // In this first stage blocks, player data, nausea and the max health penalty are
                // off, while entities are still restored.
                Files.writeString(config, "{\"death_rollback\": {\"restore_blocks\": false, \"restore_player_data\": false,"
                        + " \"apply_nausea\": false, \"apply_frequent_max_health_penalty\": false}}");
                assertEquals(KEY + "command.config.reloaded", game.console("Restart_RBD"));
                world.method_8501(spawn.method_10069(3, 0, 0), class_2246.field_10340.method_9564());
                class_1642 zombie = TestGame.spawnZombie(world, spawn.method_10069(5, 0, 0));
                player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8463));
                die(player);
                game.tick(1);
                die(player);
                game.tick(1);
                // After two deaths the block stays and the zombie is still removed. The item stays
                // in hand, field_5916 is absent and method_6063 stays at 20.
                assertEquals(class_2246.field_10340, block(world, spawn.method_10069(3, 0, 0)));
                assertTrue(zombie.method_31481());
                assertTrue(player.method_6047().method_31574(class_1802.field_8463));
                assertFalse(player.method_6059(class_1294.field_5916));
                assertEquals(20.0F, player.method_6063());

                // Each file replaces the last, so switches it leaves out return to their defaults.
                // Here blocks and player data are restored again, and only entities are kept.
                Files.writeString(config, "{\"death_rollback\": {\"restore_entities\": false}}");
                game.console("Restart_RBD");
                world.method_8501(spawn.method_10069(3, 0, 3), class_2246.field_10340.method_9564());
                zombie = TestGame.spawnZombie(world, spawn.method_10069(5, 0, 0));
                die(player);
                game.tick(1);
                assertEquals(class_2246.field_10124, block(world, spawn.method_10069(3, 0, 3)));
                assertFalse(zombie.method_31481());
                // Player data is restored again, so the item given in the first stage is gone from
                // the hand.
                assertTrue(player.method_6047().method_7960());

                // With restore_world off both the new block and the new zombie stay, so this one
                // switch covers blocks and entities together.
                Files.writeString(config, "{\"death_rollback\": {\"restore_world\": false}}");
                game.console("Restart_RBD");
                // Each stage uses a new block position and a fresh zombie, so leftovers from
                // earlier stages cannot mask the result.
                world.method_8501(spawn.method_10069(3, 0, 5), class_2246.field_10340.method_9564());
                zombie = TestGame.spawnZombie(world, spawn.method_10069(5, 0, 3));
                die(player);
                game.tick(1);
                assertEquals(class_2246.field_10340, block(world, spawn.method_10069(3, 0, 5)));
                assertFalse(zombie.method_31481());
            } finally {
                Files.deleteIfExists(config);
                game.console("Restart_RBD");
            }
        }
    }

    @Test
    void clearingEffectsKeepsBreakdownAndFragranceUntilTheModClearsThem() {
        try (TestGame game = TestGame.dedicated(dir)) {
            class_3222 player = game.join("Alex");
            game.tickUntil(game::hasLatestSnapshot);
            // add_stress 100 is expected to give MENTAL_BREAKDOWN_EFFECT. The fragrance gets
            // duration -1 and field_5916 gets 200.
            game.command(player, "add_stress 100");
            assertNotNull(player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            player.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, 0));
            player.method_6092(new class_1293(class_1294.field_5916, 200, 0));

            // method_6012 returns true and method_6016 on the breakdown returns false. Together
            // they must remove field_5916 yet leave both mod effects in place.
            assertTrue(player.method_6012());
            assertFalse(player.method_6016(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            assertFalse(player.method_6059(class_1294.field_5916));
            assertTrue(player.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
            assertTrue(player.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));

            // Only the mod's own paths clear them: clear_majo for the fragrance and
            // clearMentalBreakdown for the breakdown.
            assertEquals(List.of(KEY + "witch_fragrance.cleared"), game.command(player, "clear_majo"));
            assertTrue(ReturnByDeathMod.clearMentalBreakdown(player));
            assertFalse(player.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
            assertFalse(player.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
        }
    }
}
