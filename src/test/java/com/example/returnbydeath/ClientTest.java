/*
 * Drives an integrated server together with its client and checks what the client draws and sends.
 * Each frame's draw calls are recorded and read back by kind, and key states and mouse positions
 * are set directly before ticking. Drawn text is the translation key itself with any arguments in
 * brackets, so the tests compare keys rather than English strings. The last test checks every such
 * key against the bundled en_us.json.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_490;
import net.minecraft.class_744;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {
    /**
     * Keys are looked up through this code type by raw numbers such as 341, 90 and 87.
     */
    private static final class_3675.class_307 KEYS = class_3675.class_307.field_1668;
    /**
     * The English language file is loaded once from the test classpath and used only for its set
     * of keys.
     */
    private static final JsonObject LANG = JsonParser.parseReader(new InputStreamReader(
            ClientTest.class.getResourceAsStream("/assets/return-by-death/lang/en_us.json"), StandardCharsets.UTF_8))
            .getAsJsonObject();

    @TempDir
    Path dir;

    /**
     * Filters the last frame's recorded draw calls by kind, such as text, texture, fill or
     * text_shadow.
     */
    private static List<class_332.Call> calls(String kind) {
        return class_310.method_1551().lastFrame().calls.stream().filter(call -> call.kind().equals(kind)).toList();
    }

    private static Stream<String> texts() {
        return calls("text").stream().map(class_332.Call::text);
    }

    /**
     * Holding key 341 and moving the mouse 60 down picks encourage, and 60 up picks pressure; the
     * picked option is drawn wider, and the next interaction with Other sends the matching caster
     * message. Key 90 sends a toggle unless a class_490 screen is open. With stress at 100, the
     * host gains +x velocity toward Other 6 blocks away, and holding key 87 stops it.
     */
    @Test
    void keysSendSocialChoiceAlAreaToggleAndMovementInput() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_310 client = TestGame.client();
            class_3222 other = game.join("Other");
            class_3222 host = game.player("Host");
            game.tick(2);
            String[] expected = {"message.return-by-death.encourage.caster", "message.return-by-death.language_pressure.caster"};
            double[] mouseMoves = {60, -60};
            for (int i = 0; i < 2; i++) {
                // The cursor goes back to 400, 240 before each press, so every move is measured
                // from the same point.
                client.field_1729.method_1600(0L, 400, 240);
                class_304.method_1416(KEYS.method_1447(341), true);
                game.tick(1);
                client.field_1729.method_1600(0L, 400, 240 + mouseMoves[i]);
                game.tick(1);
                float encourage = calls("text").stream().filter(c -> c.text().equals("ui.return-by-death.encourage"))
                        .findFirst().map(c -> c.x2() - c.x1()).orElseThrow();
                float pressure = calls("text").stream().filter(c -> c.text().equals("ui.return-by-death.pressure"))
                        .findFirst().map(c -> c.x2() - c.x1()).orElseThrow();
                class_304.method_1416(KEYS.method_1447(341), false);
                // The option drawn wider when the key is released is the one that the next
                // interaction uses.
                assertEquals(i == 0, encourage > pressure);
                game.tick(2);
                int before = host.field_13987.sentPackets().size();
                assertEquals(class_1269.field_5812, host.field_13974.interactEntity(other, class_1268.field_5808));
                assertTrue(TestGame.messages(host, before).get(0).startsWith(expected[i]));
            }

            int before = host.field_13987.sentPackets().size();
            class_304.method_1420(KEYS.method_1447(90));
            game.tick(2);
            assertEquals(List.of("message.return-by-death.al_area.no_uses"), TestGame.messages(host, before));
            // With the screen open, the key 90 press leaves the message count at 1: only the first
            // toggle's no_uses reply was sent.
            client.method_1507(new class_490(client.field_1724));
            class_304.method_1420(KEYS.method_1447(90));
            game.tick(1);
            client.method_1507(null);
            game.tick(2);
            assertEquals(1, TestGame.messages(host, before).size());

            game.command(host, "add_stress 100");
            other.method_5814(host.method_23317() + 6, host.method_23318(), host.method_23321());
            host.method_18800(0, 0, 0);
            game.tick(1);
            assertTrue(host.method_18798().field_1352 > 0.1);
            try {
                // Holding key 87 must cancel the push: with velocity zeroed, x velocity is still
                // 0.0 after three ticks.
                class_304.method_1416(KEYS.method_1447(87), true);
                game.tick(1);
                host.method_18800(0, 0, 0);
                game.tick(3);
                assertEquals(0.0, host.method_18798().field_1352);
            } finally {
                class_304.method_1416(KEYS.method_1447(87), false);
            }
            // After the release one tick passes, and the push then comes back.
            game.tick(1);
            host.method_18800(0, 0, 0);
            game.tick(1);
            assertTrue(host.method_18798().field_1352 > 0.1);
        }
    }

    /**
     * A death with stress 5 must draw a full-width black overlay with nonzero alpha at z 1000 as
     * the frame's last call, after chat's text_shadow calls. field_6213 and field_6235 both return
     * to 0. Movement input stays 0.0 for seven ticks even though key 87 is held, and it is 1.0 two
     * ticks later.
     */
    @Test
    void deathRollbackFlashesOverChatFreezesInputAndResetsDeathVisual() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_310 client = TestGame.client();
            class_3222 host = game.player("Host");
            game.tickUntil(game::hasLatestSnapshot);
            game.command(host, "add_stress 5");
            client.field_1724.field_6213 = 10;
            client.field_1724.field_6235 = 10;
            class_744 input = client.field_1724.field_3913;
            try {
                class_304.method_1416(KEYS.method_1447(87), true);
                host.method_5643(host.method_37908().method_48963().method_48830(), 1000f);
                game.tick(1);
                List<class_332.Call> frame = client.lastFrame().calls;
                class_332.Call flash = frame.get(frame.size() - 1);
                assertEquals(1000, flash.z());
                assertEquals(client.method_22683().method_4486(), flash.x2());
                // Alpha is the top byte, so color >>> 24 must be above 0, while the lower 24 bits
                // must all be 0.
                assertTrue(flash.color() >>> 24 > 0 && (flash.color() & 0xFFFFFF) == 0);
                assertTrue(frame.indexOf(flash) > frame.indexOf(calls("text_shadow").get(0)));
                assertEquals(0, client.field_1724.field_6213);
                assertEquals(0, client.field_1724.field_6235);
                for (int i = 0; i < 7; i++) {
                    assertEquals(0.0f, input.field_3905);
                    game.tick(1);
                }
                game.tick(2);
                assertEquals(1.0f, input.field_3905);
            } finally {
                class_304.method_1416(KEYS.method_1447(87), false);
            }
        }
    }

    /**
     * Nothing from the mod is drawn while the host is alone, and ten sanity_full icons appear once
     * another player is present. After add_stress 100 and dmg_reason 28, the gauge background and
     * a tinted fill share one vertical span and are followed by the red line and the yellow arrow.
     * The sanity row then draws 10 empty, 4 full and 1 half icon.
     */
    @Test
    void stressGaugeAndSanityRowDrawTheSyncedValues() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.tick(1);
            assertTrue(calls("texture").stream().noneMatch(c -> c.texture().method_12836().equals("return-by-death")));
            game.join("Other");
            game.tick(2);
            assertEquals(10, calls("texture").stream().filter(c -> c.texture().method_12832().endsWith("sanity_full.png")).count());
            game.command(host, "add_stress 100");
            game.command(host, "dmg_reason 28");
            game.tick(1);
            List<class_332.Call> mod = calls("texture").stream()
                    .filter(c -> c.texture().method_12836().equals("return-by-death")).toList();
            for (class_332.Call call : mod) {
                assertTrue(call.texture().method_12832().startsWith("textures/gui/"));
                assertNotNull(ClientTest.class.getResource("/assets/return-by-death/" + call.texture().method_12832()));
            }
            // substring(13) strips the 13-character textures/gui/ prefix and leaves only the file
            // name.
            List<String> drawn = mod.stream().map(c -> c.texture().method_12832().substring(13)).toList();
            assertEquals(List.of("stress_men.png", "stress_men.png", "stress_red_line.png", "stress_yellow_arrow.png"),
                    drawn.subList(0, 4));
            class_332.Call gauge = mod.get(0);
            class_332.Call fill = mod.get(1);
            assertEquals(gauge.y1(), fill.y1());
            assertEquals(gauge.y2(), fill.y2());
            // The second stress_men draw carries a tint color other than -1.
            assertNotEquals(-1, fill.color());
            assertEquals(10, drawn.stream().filter("sanity_empty.png"::equals).count());
            assertEquals(4, drawn.stream().filter("sanity_full.png"::equals).count());
            assertEquals(1, drawn.stream().filter("sanity_half.png"::equals).count());
        }
    }

    /**
     * Opening class_490 shows only a button, found by its fill color 0xD8C6C6C6. Clicking its
     * centre and rendering shows disabled and uses[1], and a server toggle updates these to
     * enabled and uses[0]. Clicking the 12-wide button hides the panel's texts again.
     */
    @Test
    void inventoryPanelShowsTheSyncedAlAreaStatusAndItsButtonTogglesIt() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_310 client = TestGame.client();
            class_3222 host = game.player("Host");
            ReturnByDeathMod.getAlAreaRollbackManager().addUse(host);
            client.method_1507(new class_490(client.field_1724));
            game.tick(1);
            assertTrue(texts().noneMatch(text -> text.startsWith("ui.return-by-death")));
            class_332.Call button = calls("fill").stream().filter(c -> c.color() == 0xD8C6C6C6).findFirst().orElseThrow();
            assertTrue(client.field_1755.method_25402((button.x1() + button.x2()) / 2, (button.y1() + button.y2()) / 2, 0));
            client.method_1523(true);
            assertTrue(texts().anyMatch("ui.return-by-death.al_area.status.disabled"::equals));
            assertTrue(texts().anyMatch("ui.return-by-death.al_area.uses[1]"::equals));
            ReturnByDeathMod.getAlAreaRollbackManager().toggleArea(host);
            game.tick(1);
            assertTrue(texts().anyMatch("ui.return-by-death.al_area.status.enabled"::equals));
            assertTrue(texts().anyMatch("ui.return-by-death.al_area.uses[0]"::equals));
            // Once the panel is open more fills share this color, so the one 12 wide is taken as
            // the button.
            button = calls("fill").stream().filter(c -> c.color() == 0xD8C6C6C6 && c.x2() - c.x1() == 12).findFirst().orElseThrow();
            assertTrue(client.field_1755.method_25402((button.x1() + button.x2()) / 2, (button.y1() + button.y2()) / 2, 0));
            client.method_1523(true);
            assertTrue(texts().noneMatch(text -> text.startsWith("ui.return-by-death")));
        }
    }

    /**
     * The v coordinate of the heart sprites follows the Subaru sync boolean: 0 for Subaru, 45 when
     * true is forced onto the host's channel, and 0 again once the mode is off. Each of these
     * frames is expected to have twenty icons.png draws.
     */
    @Test
    void hardcoreHeartsAreDrawnWhileTheServerSaysThePlayerIsNotSubaru() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.join("Other");
            Supplier<List<Float>> heartRows = () -> calls("texture").stream()
                    .filter(c -> c.texture().method_12832().equals("textures/gui/icons.png")).map(class_332.Call::v).toList();
            game.command(host, "Subaru_mode on");
            game.tick(1);
            assertEquals(Collections.nCopies(20, 0.0F), heartRows.get());
            class_2540 buf = PacketByteBufs.create();
            buf.writeBoolean(true);
            ServerPlayNetworking.send(host, ReturnByDeathMod.SUBARU_MODE_SYNC_PACKET_ID, buf);
            game.tick(1);
            assertEquals(Collections.nCopies(20, 45.0F), heartRows.get());
            game.command(host, "Subaru_mode off");
            game.tick(1);
            assertEquals(Collections.nCopies(20, 0.0F), heartRows.get());
        }
    }

    /**
     * Collects ui keys from the panel button, from the panel in both area states and from the
     * choice shown while key 341 is held, and expects 6 distinct ones. It then adds every
     * ServerMessages key and both strings of each registered binding, and asserts that none is
     * missing from en_us.json.
     */
    @Test
    void everyTranslationKeyTheCodeUsesHasAnEnglishEntry() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_310 client = TestGame.client();
            class_3222 host = game.player("Host");
            game.join("Other");
            ReturnByDeathMod.getAlAreaRollbackManager().unlockPermanent(host);
            ReturnByDeathMod.getAlAreaRollbackManager().toggleArea(host);
            client.method_1507(new class_490(client.field_1724));
            game.tick(1);
            class_332.Call button = calls("fill").stream().filter(c -> c.color() == 0xD8C6C6C6).findFirst().orElseThrow();
            client.field_1755.method_25402((button.x1() + button.x2()) / 2, (button.y1() + button.y2()) / 2, 0);
            client.method_1523(true);
            List<String> drawn = new ArrayList<>(texts().toList());
            ReturnByDeathMod.getAlAreaRollbackManager().toggleArea(host);
            game.tick(1);
            drawn.addAll(texts().toList());
            client.method_1507(null);
            try {
                class_304.method_1416(KEYS.method_1447(341), true);
                game.tick(2);
                drawn.addAll(texts().toList());
            } finally {
                class_304.method_1416(KEYS.method_1447(341), false);
            }
            // Splitting on brackets separates a key from its arguments, so uses[1] yields uses and
            // 1, and only the key passes the prefix filter.
            List<String> keys = new ArrayList<>(drawn.stream().flatMap(text -> Stream.of(text.split("[\\[\\]]")))
                    .filter(key -> key.startsWith("ui.return-by-death")).distinct().toList());
            assertEquals(6, keys.size());
            for (ServerMessages.Key key : ServerMessages.Key.values()) {
                keys.add(key.translationKey());
            }
            for (class_304 binding : KeyBindingHelper.registered()) {
                keys.add(binding.method_1431());
                keys.add(binding.method_1423());
            }
            assertEquals(List.of(), keys.stream().filter(key -> !LANG.has(key)).toList());
        }
    }
}
