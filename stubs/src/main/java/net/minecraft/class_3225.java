// Stand-in for Minecraft 1.20.1's ServerPlayerInteractionManager (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A player's game mode on the server. */
public class class_3225 {
    protected final class_3222 field_14008;
    private class_1934 field_14005 = class_1934.field_28045;
    private class_1934 field_25715;
    private int field_14000;

    public class_3225(class_3222 player) {
        this.field_14008 = player;
    }

    /** changeGameMode: false when already in it */
    public boolean method_30118(class_1934 gameMode) {
        if (gameMode == field_14005) {
            return false;
        }
        method_14261(gameMode, field_14005);
        return true;
    }

    /** setGameMode: abilities follow and every player's list is told */
    protected void method_14261(class_1934 gameMode, class_1934 previousGameMode) {
        this.field_25715 = previousGameMode;
        this.field_14005 = gameMode;
        gameMode.method_8382(field_14008.method_31549());
        field_14008.method_7355();
        if (field_14008.field_13987 != null) {
            field_14008.field_13995.method_3760().method_14581(new class_2703(class_2703.class_5893.field_29137, field_14008));
        }
    }

    /** getGameMode */
    public class_1934 method_14257() {
        return field_14005;
    }

    /** getPreviousGameMode */
    public class_1934 method_30119() {
        return field_25715;
    }

    /** setWorld */
    public void method_14259(class_3218 world) {
    }

    /** update */
    public void method_14264() {
        field_14000++;
    }

    /** interactBlock: Fabric's UseBlockCallback first; when it passes, the block's own use (spectators do nothing). */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) {
        class_1269 result = net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.invoker().interact(player, world, hand, hitResult);
        if (result != class_1269.field_5811) {
            return result;
        }
        if (player.method_7325()) {
            return class_1269.field_5811;
        }
        class_2338 pos = hitResult.method_17777();
        class_2680 state = world.method_8320(pos);
        return state.method_26204().method_9534(state, world, pos, player, hand, hitResult);
    }

    /** Stand-in of the play handler's entity interaction: Fabric's UseEntityCallback (no hit position), then nothing more. */
    public class_1269 interactEntity(class_1297 entity, class_1268 hand) {
        return net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker().interact(field_14008, field_14008.method_37908(), hand, entity, null);
    }
}
