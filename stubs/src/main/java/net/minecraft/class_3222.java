// Stand-in for Minecraft 1.20.1's ServerPlayerEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

/** A player on the server: game mode, spawn point, network handler, stats, advancements. */
public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    public final MinecraftServer field_13995;
    public final class_3225 field_13974;
    private final class_3442 field_13966;
    private final class_2985 field_13970;
    private class_2338 field_13989;
    private class_5321<class_1937> field_22451 = class_1937.field_25179;
    private float field_21595;
    private boolean field_13981;
    private float field_13997 = -1.0E8F;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, world.method_43126(), 0.0F, profile);
        this.field_13995 = server;
        this.field_13974 = new class_3225(this);
        this.field_13966 = new class_3442(server, server.method_27050(class_5218.field_24188).resolve("stats").resolve(method_5667() + ".json").toFile());
        this.field_13970 = new class_2985(server.method_3855(), server.method_3760(), server.method_3851(),
                server.method_27050(class_5218.field_24180).resolve(method_5667() + ".json"), this);
    }

    @Override
    public MinecraftServer method_5682() {
        return field_13995;
    }

    /** getServerWorld */
    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    /** setServerWorld */
    public void method_51468(class_3218 world) {
        method_51502(world);
    }

    /** tick: the world's part (the player's own tick runs from playerTick) */
    @Override
    public void method_5773() {
        field_13974.method_14264();
    }

    /** playerTick: the full player tick, once per server tick */
    public void method_14226() {
        super.method_5773();
        if (method_6032() != field_13997) {
            // Only records the health; Minecraft's playerTick also sends a health, food and
            // saturation update to the client when these change.
            field_13997 = method_6032();
        }
    }

    /** markHealthDirty: the health is sent again on the next tick */
    public void method_14217() {
        field_13997 = -1.0E8F;
    }

    @Override
    public boolean method_7325() {
        return field_13974.method_14257() == class_1934.field_9219;
    }

    @Override
    public boolean method_7337() {
        return field_13974.method_14257() == class_1934.field_9220;
    }

    /** changeGameMode: false when already in that mode */
    public boolean method_7336(class_1934 gameMode) {
        if (!field_13974.method_30118(gameMode)) {
            return false;
        }
        field_13987.method_14364(new class_2668(class_2668.field_25648, gameMode.method_8379()));
        if (gameMode == class_1934.field_9219) {
            method_5848();
        }
        method_7355();
        return true;
    }

    /** setGameMode(nbt): the modes saved under playerGameType / previousPlayerGameType (survival when missing) */
    public void method_32748(class_2487 nbt) {
        class_1934 gameMode = gameModeFromNbt(nbt, "playerGameType");
        field_13974.method_14261(gameMode == null ? class_1934.field_28045 : gameMode, gameModeFromNbt(nbt, "previousPlayerGameType"));
    }

    private static class_1934 gameModeFromNbt(class_2487 nbt, String key) {
        return nbt != null && nbt.method_10573(key, 99) ? class_1934.method_32762(nbt.method_10550(key)) : null;
    }

    @Override
    public void method_7355() {
        field_13974.method_14257().method_8382(method_31549());
    }

    /** getAdvancementTracker */
    public class_2985 method_14236() {
        return field_13970;
    }

    /** getStatHandler */
    public class_3442 method_14248() {
        return field_13966;
    }

    /** getSpawnPointPosition: null when the world spawn is used */
    public class_2338 method_26280() {
        return field_13989;
    }

    /** getSpawnPointDimension */
    public class_5321<class_1937> method_26281() {
        return field_22451;
    }

    /** getSpawnAngle */
    public float method_30631() {
        return field_21595;
    }

    /** isSpawnForced */
    public boolean method_26282() {
        return field_13981;
    }

    /** teleport: to a spot in this world or another one */
    public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) {
        method_5848();
        class_3218 current = method_51469();
        if (targetWorld == current) {
            field_13987.method_14363(x, y, z, yaw, pitch);
            return;
        }
        // Moving to another world sends only a position packet; Minecraft also sends the respawn,
        // difficulty and world-info packets so that the client reloads the world.
        current.removePlayerEntry(this);
        method_51468(targetWorld);
        method_5808(x, y, z, yaw, pitch);
        targetWorld.method_18207(this);
        field_13974.method_14259(targetWorld);
        field_13987.method_14363(x, y, z, yaw, pitch);
    }

    /** sendMessage(message, overlay): to this player's client */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        field_13987.method_14364(new class_7439(message, overlay));
    }

    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public boolean method_9200() {
        return true;
    }

    /** playSound: sent to this player alone */
    @Override
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        field_13987.method_14364(new class_2767(class_6880.method_40223(sound), category, method_23317(), method_23318(), method_23321(),
                volume, pitch, method_37908().field_9229.method_43048(Integer.MAX_VALUE)));
    }

    @Override
    protected int method_5691() {
        return field_13995.method_3835(method_7334());
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("playerGameType", field_13974.method_14257().method_8379());
        class_1934 previous = field_13974.method_30119();
        if (previous != null) {
            nbt.method_10569("previousPlayerGameType", previous.method_8379());
        }
        nbt.method_10582("Dimension", method_37908().method_27983().method_29177().toString());
        if (field_13989 != null) {
            nbt.method_10569("SpawnX", field_13989.method_10263());
            nbt.method_10569("SpawnY", field_13989.method_10264());
            nbt.method_10569("SpawnZ", field_13989.method_10260());
            nbt.method_10556("SpawnForced", field_13981);
            nbt.method_10548("SpawnAngle", field_21595);
            nbt.method_10582("SpawnDimension", field_22451.method_29177().toString());
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10573("SpawnX", 99) && nbt.method_10573("SpawnY", 99) && nbt.method_10573("SpawnZ", 99)) {
            field_13989 = new class_2338(nbt.method_10550("SpawnX"), nbt.method_10550("SpawnY"), nbt.method_10550("SpawnZ"));
            field_13981 = nbt.method_10577("SpawnForced");
            field_21595 = nbt.method_10583("SpawnAngle");
            if (nbt.method_10545("SpawnDimension")) {
                class_2960 dimension = class_2960.method_12829(nbt.method_10558("SpawnDimension"));
                field_22451 = dimension == null ? class_1937.field_25179 : class_5321.method_29179(class_7924.field_41223, dimension);
            }
        }
    }
}
