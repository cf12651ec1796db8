/*
 * Starts a dedicated test game with no server.json present. It then checks three things: the mod's
 * entity type and effect are found under their ids, a server config file with the expected values
 * is written, and a command runs from the console.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartUpTest {
    @TempDir
    Path dir;

    @Test
    void startRegistersContentWritesConfigAndRegistersCommands() throws IOException {
        Path config = FabricLoader.getInstance().getConfigDir().resolve("return-by-death");
        // Deleting the file first means the values read below must come from this start, not from
        // an earlier run.
        Files.deleteIfExists(config.resolve("server.json"));
        try (TestGame game = TestGame.dedicated(dir)) {
            assertEquals(ReturnByDeathMod.SUBARU_CORPSE_ENTITY_TYPE,
                    class_7923.field_41177.method_10223(new class_2960("return-by-death", "subaru_corpse")));
            assertEquals(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT,
                    class_7923.field_41174.method_10223(new class_2960("return-by-death", "mental_breakdown")));
            JsonObject server = JsonParser.parseString(Files.readString(config.resolve("server.json"))).getAsJsonObject();
            assertTrue(server.getAsJsonObject("death_rollback").get("restore_world").getAsBoolean());
            assertEquals(840, server.getAsJsonObject("subaru_mode").get("server_rotation_min_seconds").getAsInt());
            // save_load reaches the snapshot command, which answers with the no-online-players key
            // because no player has joined.
            assertEquals("message.return-by-death.snapshot.command.no_online_players", game.console("save_load"));
        }
    }
}
