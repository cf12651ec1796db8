// Stand-in for Minecraft 1.20.1's PlayerEntity (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;

/** A player: profile, inventory, abilities, screen handlers, sleeping, experience. */
public abstract class class_1657 extends class_1309 {
    private final class_1661 field_7514 = new class_1661(this);
    private final class_1656 field_7503 = new class_1656();
    public final class_1723 field_7498;
    public class_1703 field_7512;
    private final GameProfile field_7507;
    private int field_7487;
    public int field_7520;
    public int field_7495;
    public float field_7510;
    private int score;

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.field_7507 = gameProfile;
        this.uuid = gameProfile.getId();
        this.field_7498 = new class_1723(field_7514, !world.method_8608(), this);
        this.field_7512 = field_7498;
        method_5808(pos.method_10263() + 0.5D, pos.method_10264() + 1, pos.method_10260() + 0.5D, yaw, 0.0F);
    }

    @Override
    protected void attributeDefaults(Map<class_1320, Double> defaults) {
        super.attributeDefaults(defaults);
        defaults.put(class_5134.field_23721, 1.0D);
        defaults.put(class_5134.field_23719, 0.1D);
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return field_7507;
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return field_7503;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(field_7507.getName());
    }

    /** isCreative */
    public abstract boolean method_7337();

    @Override
    public abstract boolean method_7325();

    /** sendMessage(message, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    /** sendAbilitiesUpdate */
    public void method_7355() {
    }

    /** closeHandledScreen */
    public void method_7346() {
        field_7512 = field_7498;
    }

    /** playSound: heard by the players nearby */
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        method_37908().method_43128(this, method_23317(), method_23318(), method_23321(), sound, category, volume, pitch);
    }

    @Override
    public boolean method_5679(class_1282 source) {
        // The game's version also makes a player immune to drowning, fall, fire and freezing
        // damage when the matching game rule is off; this stub checks no game rules.
        return super.method_5679(source) || field_7503.field_7480 && !source.method_49708(class_8111.field_42347);
    }

    // Equipment from the inventory

    @Override
    public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.field_6173) {
            return field_7514.method_7391();
        }
        if (slot == class_1304.field_6171) {
            return field_7514.field_7544.get(0);
        }
        return field_7514.field_7548.get(slot.method_5927());
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) {
            field_7514.field_7547.set(field_7514.field_7545, stack);
        } else if (slot == class_1304.field_6171) {
            field_7514.field_7544.set(0, stack);
        } else {
            field_7514.field_7548.set(slot.method_5927(), stack);
        }
    }

    @Override
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    // Sleeping

    @Override
    public void method_5773() {
        // Unlike the game, which wakes a sleeping player on the server once it is day, this stub
        // never wakes a player on its own.
        if (method_6113()) {
            field_7487 = Math.min(100, field_7487 + 1);
        } else if (field_7487 > 0) {
            field_7487 = Math.min(110, field_7487 + 1);
            if (field_7487 >= 110) {
                field_7487 = 0;
            }
        }
        super.method_5773();
    }

    /** isSleepingLongEnough */
    public boolean method_7276() {
        return method_6113() && field_7487 >= 100;
    }

    @Override
    public void method_18403(class_2338 pos) {
        super.method_18403(pos);
        field_7487 = 0;
    }

    /** wakeUp(skipSleepTimer, updateSleepingPlayers) */
    public void method_7358(boolean skipSleepTimer, boolean updateSleepingPlayers) {
        // updateSleepingPlayers is ignored here; in the game it makes a server world recount its
        // sleeping players.
        super.method_18400();
        field_7487 = skipSleepTimer ? 0 : 100;
    }

    @Override
    public void method_18400() {
        method_7358(true, true);
    }

    /** findRespawnPosition: above a bed, or (when forced) the spot itself if there is room there */
    public static Optional<class_243> method_26091(class_3218 world, class_2338 pos, float angle, boolean forced, boolean alive) {
        class_2680 state = world.method_8320(pos);
        // The game looks for a wake-up spot around the bed and also accepts charged respawn
        // anchors; this stub only tries the block above a bed.
        if (state.method_26204() instanceof class_2244) {
            class_2338 above = pos.method_10084();
            return world.method_8320(above).method_51366() ? Optional.empty() : Optional.of(class_243.method_24955(above));
        }
        if (forced && !state.method_51366() && !world.method_8320(pos.method_10084()).method_51366()) {
            return Optional.of(class_243.method_24955(pos));
        }
        return Optional.empty();
    }

    // NBT (the mod's stress data is added to both by a mixin)

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("Inventory", field_7514.method_7384(new class_2499()));
        nbt.method_10569("SelectedItem", field_7514.field_7545);
        nbt.method_10575("SleepTimer", (short) field_7487);
        nbt.method_10548("XpP", field_7510);
        nbt.method_10569("XpLevel", field_7520);
        nbt.method_10569("XpTotal", field_7495);
        nbt.method_10569("Score", score);
        field_7503.method_7251(nbt);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        field_7514.method_7397(nbt.method_10554("Inventory", 10));
        field_7514.field_7545 = nbt.method_10550("SelectedItem");
        field_7487 = nbt.method_10568("SleepTimer");
        field_7510 = nbt.method_10583("XpP");
        field_7520 = nbt.method_10550("XpLevel");
        field_7495 = nbt.method_10550("XpTotal");
        score = nbt.method_10550("Score");
        field_7503.method_7249(nbt);
    }
}
