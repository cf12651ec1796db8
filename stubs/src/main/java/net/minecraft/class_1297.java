// Stand-in for Minecraft 1.20.1's Entity (not the real game): plain, runs the mod's code.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;

/** An entity: position, rotation, velocity, box, tracked data, NBT, removal, riding. Gravity is left to subclasses. */
public abstract class class_1297 implements class_1275, class_5568, class_2165 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    private final class_1299<?> type;
    private int id = CURRENT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private class_1937 world;
    public double prevX;
    public double prevY;
    public double prevZ;
    public float prevYaw;
    public float field_6004;
    private class_243 pos = class_243.field_1353;
    private class_2338 blockPos = new class_2338(0, 0, 0);
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private class_238 boundingBox;
    private class_4048 dimensions;
    private boolean onGround;
    public boolean field_5960;
    public boolean field_6007;
    public int field_6008;
    protected final class_2945 field_6011;
    public int field_6012;
    public float field_6017;
    public boolean field_6037;
    private int fireTicks;
    private boolean invulnerable;
    private boolean noGravity;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_5529 removalReason;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.dimensions = type.method_18386();
        this.field_6011 = new class_2945(this);
        method_5693();
        method_5814(0.0D, 0.0D, 0.0D);
    }

    /** initDataTracker */
    protected abstract void method_5693();

    /** readCustomDataFromNbt */
    protected abstract void method_5749(class_2487 nbt);

    /** writeCustomDataToNbt */
    protected abstract void method_5652(class_2487 nbt);

    /** createSpawnPacket */
    public abstract class_2596<class_2602> method_18002();

    /** onTrackedDataSet */
    public void method_5674(class_2940<?> data) {
    }

    @Override
    public int method_5628() {
        return id;
    }

    /** setId */
    public void method_5838(int id) {
        this.id = id;
    }

    @Override
    public UUID method_5667() {
        return uuid;
    }

    /** getType */
    public class_1299<?> method_5864() {
        return type;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** setWorld */
    public void method_51502(class_1937 world) {
        this.world = world;
    }

    /** getServer */
    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    @Override
    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    /** getX */
    public double method_23317() {
        return pos.field_1352;
    }

    /** getY */
    public double method_23318() {
        return pos.field_1351;
    }

    /** getZ */
    public double method_23321() {
        return pos.field_1350;
    }

    /** getPos */
    public class_243 method_19538() {
        return pos;
    }

    @Override
    public class_2338 method_24515() {
        return blockPos;
    }

    /** setPos: the position alone (the box follows in setPosition) */
    public void method_23327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
        this.blockPos = class_2338.method_49637(x, y, z);
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        method_23327(x, y, z);
        this.boundingBox = method_33332();
    }

    /** refreshPositionAndAngles */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_23327(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_22862();
        this.boundingBox = method_33332();
    }

    /** resetPosition: the previous position and rotation become the current ones */
    public void method_22862() {
        prevX = pos.field_1352;
        prevY = pos.field_1351;
        prevZ = pos.field_1350;
        prevYaw = yaw;
        field_6004 = pitch;
    }

    /** getYaw */
    public float method_36454() {
        return yaw;
    }

    /** setYaw */
    public void method_36456(float yaw) {
        if (Float.isFinite(yaw)) {
            this.yaw = yaw;
        }
    }

    /** getPitch */
    public float method_36455() {
        return pitch;
    }

    /** setPitch */
    public void method_36457(float pitch) {
        if (Float.isFinite(pitch)) {
            this.pitch = pitch;
        }
    }

    /** getYaw(tickDelta) */
    public float method_5705(float tickDelta) {
        return tickDelta == 1.0F ? yaw : prevYaw + (yaw - prevYaw) * tickDelta;
    }

    /** getPitch(tickDelta) */
    public float method_5695(float tickDelta) {
        return tickDelta == 1.0F ? pitch : field_6004 + (pitch - field_6004) * tickDelta;
    }

    /** getLerpedPos */
    public class_243 method_30950(float tickDelta) {
        return new class_243(prevX + (pos.field_1352 - prevX) * tickDelta, prevY + (pos.field_1351 - prevY) * tickDelta,
                prevZ + (pos.field_1350 - prevZ) * tickDelta);
    }

    /** getStandingEyeHeight */
    public float method_5751() {
        return dimensions.field_18068 * 0.85F;
    }

    /** getEyeY */
    public double method_23320() {
        return pos.field_1351 + method_5751();
    }

    /** getEyePos */
    public class_243 method_33571() {
        return new class_243(pos.field_1352, method_23320(), pos.field_1350);
    }

    /** getRotationVec */
    public class_243 method_5828(float tickDelta) {
        return method_5631(method_5695(tickDelta), method_5705(tickDelta));
    }

    /** getRotationVector(pitch, yaw) */
    protected final class_243 method_5631(float pitch, float yaw) {
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        double cosPitch = Math.cos(pitchRad);
        return new class_243(sinYaw * cosPitch, -Math.sin(pitchRad), cosYaw * cosPitch);
    }

    /** getVelocity */
    public class_243 method_18798() {
        return velocity;
    }

    /** setVelocity */
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** setVelocity */
    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    @Override
    public class_238 method_5829() {
        return boundingBox;
    }

    /** calculateBoundingBox */
    protected class_238 method_33332() {
        return dimensions.method_30231(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** getHeight */
    public float method_17682() {
        return dimensions.field_18068;
    }

    /** isOnGround */
    public boolean method_24828() {
        return onGround;
    }

    /** tick */
    public void method_5773() {
        method_5670();
    }

    /** baseTick: the previous position and rotation, fire */
    public void method_5670() {
        // Only the previous position and rotation are saved and fire ticks counted down here; the
        // game's baseTick also handles fire damage, water, lava, portals and more, so fire set
        // with setFireTicks never hurts an entity in this stub.
        method_22862();
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    /**
     * move: by the given amount, stopped by solid blocks along each axis (y first, then x, z); landing sets onGround.
     * noClip entities pass through everything.
     */
    public void method_5784(class_1313 movementType, class_243 movement) {
        if (field_5960 || world == null) {
            method_5814(pos.field_1352 + movement.field_1352, pos.field_1351 + movement.field_1351, pos.field_1350 + movement.field_1350);
            return;
        }
        // Collision here only asks whether the shifted box overlaps any block, so movement stops
        // at whole-block faces and never steps up; the game collides against block shapes,
        // entities and the world border, and resolves z before x when the z movement is the larger
        // one.
        class_238 box = boundingBox;
        double dy = collide(box, 1, movement.field_1351);
        box = box.method_989(0.0D, dy, 0.0D);
        double dx = collide(box, 0, movement.field_1352);
        box = box.method_989(dx, 0.0D, 0.0D);
        double dz = collide(box, 2, movement.field_1350);
        method_5814(pos.field_1352 + dx, pos.field_1351 + dy, pos.field_1350 + dz);
        boolean verticalCollision = dy != movement.field_1351;
        onGround = verticalCollision && movement.field_1351 < 0.0D;
        if (verticalCollision) {
            velocity = new class_243(velocity.field_1352, 0.0D, velocity.field_1350);
        }
        if (dx != movement.field_1352) {
            velocity = new class_243(0.0D, velocity.field_1351, velocity.field_1350);
        }
        if (dz != movement.field_1350) {
            velocity = new class_243(velocity.field_1352, velocity.field_1351, 0.0D);
        }
        if (onGround) {
            field_6017 = 0.0F;
        } else if (dy < 0.0D) {
            field_6017 -= (float) dy;
        }
    }

    /** How far the box may go along one axis: all the way, up to the face of the first block in the way, or not at all. */
    private double collide(class_238 box, int axis, double amount) {
        if (amount == 0.0D || world.method_18026(offset(box, axis, amount))) {
            return amount;
        }
        double min = axis == 0 ? box.field_1323 : axis == 1 ? box.field_1322 : box.field_1321;
        double max = axis == 0 ? box.field_1320 : axis == 1 ? box.field_1325 : box.field_1324;
        double toFace = amount < 0.0D ? Math.floor(min + amount) + 1.0D - min : Math.ceil(max + amount) - 1.0D - max;
        if (toFace * amount > 0.0D && Math.abs(toFace) < Math.abs(amount) && world.method_18026(offset(box, axis, toFace))) {
            return toFace;
        }
        return 0.0D;
    }

    private static class_238 offset(class_238 box, int axis, double amount) {
        return box.method_989(axis == 0 ? amount : 0.0D, axis == 1 ? amount : 0.0D, axis == 2 ? amount : 0.0D);
    }

    /** damage: a plain entity takes no damage */
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    /** isInvulnerableTo */
    public boolean method_5679(class_1282 source) {
        return method_31481() || invulnerable && !source.method_49708(class_8111.field_42347);
    }

    /** setInvulnerable */
    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** setFireTicks */
    public void method_20803(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    /** hasNoGravity */
    public boolean method_5740() {
        return noGravity;
    }

    /** setNoGravity */
    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** setPose */
    public void method_18380(class_4050 pose) {
    }

    /** isAlive */
    public boolean method_5805() {
        return !method_31481();
    }

    /** isSpectator */
    public boolean method_7325() {
        return false;
    }

    /** isAttackable */
    public boolean method_5732() {
        return true;
    }

    /** isCollidable */
    public boolean method_30948() {
        return false;
    }

    /** shouldRender(distance squared) */
    public boolean method_5640(double distance) {
        double size = (boundingBox.field_1320 - boundingBox.field_1323 + boundingBox.field_1325 - boundingBox.field_1322
                + boundingBox.field_1324 - boundingBox.field_1321) / 3.0D;
        if (Double.isNaN(size)) {
            size = 1.0D;
        }
        // The game multiplies the average side length by 64 and a render distance factor that
        // defaults to 1, so this stub's range of 64 × 4 side lengths is four times the game's
        // default.
        size *= 64.0D * 4.0D;
        return distance < size * size;
    }

    /** shouldRender(camera offset) */
    public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        double dx = pos.field_1352 - cameraX;
        double dy = pos.field_1351 - cameraY;
        double dz = pos.field_1350 - cameraZ;
        return method_5640(dx * dx + dy * dy + dz * dz);
    }

    /** squaredDistanceTo */
    public double method_5649(double x, double y, double z) {
        double dx = pos.field_1352 - x;
        double dy = pos.field_1351 - y;
        double dz = pos.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** squaredDistanceTo(entity) */
    public double method_5858(class_1297 entity) {
        return method_5649(entity.method_23317(), entity.method_23318(), entity.method_23321());
    }

    /** isRemoved */
    public boolean method_31481() {
        return removalReason != null;
    }

    /** remove */
    public void method_5650(class_5529 reason) {
        method_31745(reason);
    }

    /** setRemoved: passengers get off, then onRemoved */
    public void method_31745(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.method_31486()) {
            method_5848();
        }
        method_5772();
        method_36209();
    }

    /** onRemoved */
    public void method_36209() {
    }

    /** discard */
    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    /** unsetRemoved: the entity may be added to a world again */
    public void method_31482() {
        removalReason = null;
    }

    /** hasVehicle */
    public boolean method_5765() {
        return vehicle != null;
    }

    /** getVehicle */
    public class_1297 method_5854() {
        return vehicle;
    }

    /** startRiding */
    public boolean method_5804(class_1297 entity) {
        // Only a direct loop is refused; the game walks the whole vehicle chain, refuses riding
        // the current vehicle again and asks the vehicle whether it takes passengers, while here
        // riding the same vehicle again dismounts, remounts and returns true.
        if (entity == this || entity.vehicle == this) {
            return false;
        }
        method_5848();
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    /** stopRiding */
    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** removeAllPassengers */
    public void method_5772() {
        for (class_1297 passenger : List.copyOf(passengers)) {
            passenger.method_5848();
        }
    }

    @Override
    public Stream<class_1297> method_24204() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(class_1297::method_24204));
    }

    @Override
    public boolean method_31746() {
        if (removalReason != null && !removalReason.method_31487()) {
            return false;
        }
        return !method_5765();
    }

    /** getSavedEntityId: null for types that are not saved (players) */
    protected final String method_5653() {
        class_2960 id = class_1299.method_5890(type);
        return type.method_5893() && id != null ? id.toString() : null;
    }

    /** saveNbt: this entity with its id; false (nothing written) when riding, removed for good or not saved */
    public boolean method_5662(class_2487 nbt) {
        return !method_5765() && method_5786(nbt);
    }

    /** saveSelfNbt */
    public boolean method_5786(class_2487 nbt) {
        String savedId = method_5653();
        if (removalReason != null && !removalReason.method_31487() || savedId == null) {
            return false;
        }
        nbt.method_10582("id", savedId);
        method_5647(nbt);
        return true;
    }

    /** writeNbt */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_10566("Pos", doubles(pos.field_1352, pos.field_1351, pos.field_1350));
        nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10575("Fire", (short) fireTicks);
        // Air is always written as 300 and PortalCooldown as 0, where the game writes the entity's
        // current values; readNbt here reads back neither key.
        nbt.method_10575("Air", (short) 300);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_10569("PortalCooldown", 0);
        nbt.method_25927("UUID", uuid);
        if (customName != null) {
            // Only the plain string of the name is stored, in a JSON object with a single text
            // key; the game writes the whole text component, so styling and extra parts are lost
            // in this stub.
            JsonObject json = new JsonObject();
            json.addProperty("text", customName.getString());
            nbt.method_10582("CustomName", json.toString());
        }
        if (customNameVisible) {
            nbt.method_10556("CustomNameVisible", true);
        }
        if (noGravity) {
            nbt.method_10556("NoGravity", true);
        }
        method_5652(nbt);
        if (!passengers.isEmpty()) {
            class_2499 list = new class_2499();
            for (class_1297 passenger : passengers) {
                class_2487 passengerNbt = new class_2487();
                if (passenger.method_5786(passengerNbt)) {
                    list.add(passengerNbt);
                }
            }
            if (!list.isEmpty()) {
                nbt.method_10566("Passengers", list);
            }
        }
        return nbt;
    }

    /** readNbt */
    public void method_5651(class_2487 nbt) {
        class_2499 position = nbt.method_10554("Pos", 6);
        class_2499 motion = nbt.method_10554("Motion", 6);
        class_2499 rotation = nbt.method_10554("Rotation", 5);
        if (motion.size() == 3) {
            method_18800(clampMotion(motion.method_10611(0)), clampMotion(motion.method_10611(1)), clampMotion(motion.method_10611(2)));
        }
        if (position.size() == 3) {
            method_23327(position.method_10611(0), position.method_10611(1), position.method_10611(2));
        }
        if (rotation.size() == 2) {
            method_36456(rotation.method_10604(0));
            method_36457(rotation.method_10604(1));
        }
        method_22862();
        field_6017 = nbt.method_10583("FallDistance");
        fireTicks = nbt.method_10568("Fire");
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) {
            uuid = nbt.method_25926("UUID");
        }
        if (nbt.method_10573("CustomName", 8)) {
            String json = nbt.method_10558("CustomName");
            try {
                customName = class_2561.method_43470(JsonParser.parseString(json).getAsJsonObject().get("text").getAsString());
            } catch (RuntimeException exception) {
                // A name that is not such JSON becomes the raw string as literal text; the game
                // logs the parse failure and leaves the entity without a custom name.
                customName = class_2561.method_43470(json);
            }
        }
        customNameVisible = nbt.method_10577("CustomNameVisible");
        noGravity = nbt.method_10577("NoGravity");
        method_5749(nbt);
        this.boundingBox = method_33332();
    }

    private static double clampMotion(double value) {
        return Math.abs(value) > 10.0D ? 0.0D : value;
    }

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double value : values) {
            list.add(class_2489.method_23241(value));
        }
        return list;
    }

    /** getPermissionLevel */
    protected int method_5691() {
        return 0;
    }

    /** getCommandSource */
    public class_2168 method_5671() {
        return new class_2168(this, pos, world instanceof class_3218 serverWorld ? serverWorld : null, method_5691(),
                method_5477().getString(), method_5476(), method_5682(), this);
    }

    @Override
    public void method_43496(class_2561 message) {
    }

    @Override
    public boolean method_9200() {
        return false;
    }

    @Override
    public boolean method_9202() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id + ", x=" + pos.field_1352 + ", y="
                + pos.field_1351 + ", z=" + pos.field_1350 + "]";
    }

    /** Entity$RemovalReason */
    public enum class_5529 {
        /** KILLED */
        field_26998(true, false),
        /** DISCARDED */
        field_26999(true, false),
        /** UNLOADED_TO_CHUNK */
        field_27000(false, true),
        /** UNLOADED_WITH_PLAYER */
        field_27001(false, false),
        /** CHANGED_DIMENSION */
        field_27002(false, false);

        private final boolean destroy;
        private final boolean save;

        class_5529(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        /** shouldDestroy */
        public boolean method_31486() {
            return destroy;
        }

        /** shouldSave */
        public boolean method_31487() {
            return save;
        }
    }
}
