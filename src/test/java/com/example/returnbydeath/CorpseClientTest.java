/*
 * Spawns a SubaruCorpseEntity in an integrated TestGame, then checks the client's last drawn
 * frame, read through lastFrameVertices, and its camera. The first test counts vertices per render
 * layer and measures their height before and after 20 ticks, when a SubaruCorpseHeadEntity
 * appears. The second draws an id registered only through the common API, then registers a client
 * animation under that id and compares the lowest vertex. The third follows the camera from the
 * corpse's head pose to the detached head and back to the player's eye.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.example.returnbydeath.api.ReturnByDeathCorpseAnimationApi;
import com.example.returnbydeath.api.ReturnByDeathCorpseAnimationClientApi;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_7179;
import net.minecraft.class_7184;
import net.minecraft.class_7186;
import net.minecraft.class_7187;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorpseClientTest {
    @TempDir
    Path dir;

    /**
     * Returns the vertices of the first layer, in the map's iteration order, whose getName equals
     * layer. It returns an empty list when that layer was not drawn, so a size assertion reports 0
     * instead of failing on null.
     */
    private static List<float[]> vertices(String layer) {
        return class_310.method_1551().lastFrameVertices().vertices.entrySet().stream()
                .filter(entry -> entry.getKey().getName().equals(layer))
                .map(Map.Entry::getValue).findFirst().orElse(List.of());
    }

    /**
     * Takes the spread of index 1 across the vertices: for a lowest 0.1 and a highest 1.95 it
     * returns 1.85. orElseThrow throws on an empty list, so the layer must hold at least one
     * vertex.
     */
    private static double height(List<float[]> vertices) {
        double min = vertices.stream().mapToDouble(v -> v[1]).min().orElseThrow();
        return vertices.stream().mapToDouble(v -> v[1]).max().orElseThrow() - min;
    }

    /**
     * Returns the first match in the client's field_1687 iteration, or null when there is none;
     * the head check compares against that null.
     */
    private static <T extends class_1297> T find(Class<T> type) {
        for (class_1297 entity : TestGame.client().field_1687.method_18112()) {
            if (type.isInstance(entity)) {
                return type.cast(entity);
            }
        }
        return null;
    }

    @Test
    void corpseIsDrawnWithItsAnimationAndLosesItsHeadWhenItDetaches() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.tick(1);
            // The stack put in the host's hand is expected below to come out as one four-vertex
            // quad on the iron_sword texture layer.
            host.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
            SubaruCorpseEntity corpse = SubaruCorpseEntity.create(host, CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT);
            corpse.method_5808(host.method_23317(), host.method_23318(), host.method_23321() + 3, 0, 0);
            host.method_37908().method_8649(corpse);
            // Every later call to the vertices helper reads whichever frame was produced last.
            TestGame.client().method_1523(true);
            // With the head attached the translucent layer holds 288 vertices. After the detach it
            // holds 240, and the 48 that leave it match the 48 counted on entity_cutout_no_cull at
            // the end.
            assertEquals(288, vertices("entity_translucent").size());
            assertTrue(height(vertices("entity_translucent")) > 1.8);
            List<float[]> sword = class_310.method_1551().lastFrameVertices().vertices.getOrDefault(
                    class_1921.method_29379(new class_2960("minecraft", "textures/item/iron_sword.png")), List.of());
            assertEquals(4, sword.size());
            // On each axis the sword's average coordinate must lie inside the body's range widened
            // by 0.5 on both sides. For example, a body from 0.2 to 0.9 accepts centres strictly
            // between -0.3 and 1.4. The copy a exists because the lambdas need an effectively
            // final variable.
            for (int axis = 0; axis < 3; axis++) {
                int a = axis;
                double centre = sword.stream().mapToDouble(v -> v[a]).average().orElseThrow();
                assertTrue(vertices("entity_translucent").stream().mapToDouble(v -> v[a]).min().orElseThrow() - 0.5 < centre);
                assertTrue(vertices("entity_translucent").stream().mapToDouble(v -> v[a]).max().orElseThrow() + 0.5 > centre);
            }
            game.tick(20);
            assertEquals(240, vertices("entity_translucent").size());
            assertTrue(height(vertices("entity_translucent")) < 1.0);
            assertTrue(find(SubaruCorpseHeadEntity.class) != null);
            assertEquals(48, vertices("entity_cutout_no_cull").size());
        }
    }

    @Test
    void animationRegisteredThroughTheClientApiIsPlayedByItsId() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_3222 host = game.player("Host");
            game.tick(1);
            SubaruCorpseEntity corpse = SubaruCorpseEntity.create(host,
                    ReturnByDeathCorpseAnimationApi.registerAnimation("client_test_lift", 20));
            corpse.method_5808(host.method_23317(), host.method_23318(), host.method_23321() + 3, 0, 0);
            host.method_37908().method_8649(corpse);
            TestGame.client().method_1523(true);
            double fallbackBottom = vertices("entity_translucent").stream().mapToDouble(v -> v[1]).min().orElseThrow();
            // Builds a one-second animation with a single keyframe at time 0 on the root part,
            // offset 32 in the second component. The assertion below expects this to move the
            // lowest vertex by 2.0, which is 32 divided by 16.
            class_7184 lift = class_7184.class_7185.method_41818(1.0F).method_41820("root", new class_7179(
                    class_7179.class_7183.field_37886,
                    new class_7186(0.0F, class_7187.method_41823(0, 32, 0), class_7179.class_7181.field_37884))).method_41821();
            // The corpse already uses this id, so the next frame plays the new animation without
            // spawning a new corpse.
            ReturnByDeathCorpseAnimationClientApi.registerAnimation("client_test_lift", lift);
            TestGame.client().method_1523(true);
            double bottom = vertices("entity_translucent").stream().mapToDouble(v -> v[1]).min().orElseThrow();
            assertEquals(2.0, Math.abs(bottom - fallbackBottom), 0.01);
        }
    }

    @Test
    void cameraFollowsTheCorpseHeadThenTheDetachedHeadUntilTheAnimationEnds() {
        try (TestGame game = TestGame.integrated(dir, "Host")) {
            class_310 client = TestGame.client();
            class_3222 host = game.player("Host");
            game.tick(1);
            SubaruCorpseEntity corpse = SubaruCorpseEntity.create(host, CorpseAnimationDefinitions.GENERAL_UNARMED_FRONT);
            host.method_37908().method_8649(corpse);
            ReturnByDeathMod.startCorpseHeadCamera(host, corpse);
            game.tick(1);
            // The expected pose uses the same method_1488 value the client holds, so a distance
            // under 1e-6 means the camera sits exactly on the corpse's head pose.
            class_243 headPose = SubaruCorpseEntityRenderer.getHeadCameraPose(corpse, client.method_1488()).position();
            assertTrue(client.getCamera().method_19326().method_1020(headPose).method_1033() < 1e-6);
            while (corpse.getAnimationTicks() < 7) {
                game.tick(1);
            }
            SubaruCorpseHeadEntity head = find(SubaruCorpseHeadEntity.class);
            class_243 detachedPose = SubaruCorpseHeadEntityRenderer.getHeadCameraPose(head, client.method_1488()).position();
            // The detached head must be more than 0.1 from the corpse's own head pose at 1.0F, so
            // the camera match that follows shows it tracks the detached head and not the corpse.
            assertTrue(detachedPose.method_1020(SubaruCorpseEntityRenderer.getHeadCameraPose(corpse, 1.0F).position()).method_1033() > 0.1);
            assertTrue(client.getCamera().method_19326().method_1020(detachedPose).method_1033() < 1e-6);
            // For an animation duration D, the camera must still match the detached head at
            // animation tick D + 19, and one tick later it must be back at the eye.
            while (corpse.getAnimationTicks() < corpse.getAnimationDurationTicks() + 19) {
                game.tick(1);
            }
            detachedPose = SubaruCorpseHeadEntityRenderer.getHeadCameraPose(head, client.method_1488()).position();
            assertTrue(client.getCamera().method_19326().method_1020(detachedPose).method_1033() < 1e-6);
            game.tick(1);
            // The eye point is the client player's position raised by method_5751 on the second
            // axis.
            class_243 eye = client.field_1724.method_19538().method_1031(0, client.field_1724.method_5751(), 0);
            assertTrue(client.getCamera().method_19326().method_1020(eye).method_1033() < 1e-6);
        }
    }
}
