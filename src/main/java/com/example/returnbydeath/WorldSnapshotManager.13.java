package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_2784;
import net.minecraft.class_2995;
import net.minecraft.class_3002;
import net.minecraft.class_3004;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Every Valkyrien Skies and JOML type is reached by name through reflection, so this class has no
 * compile-time link to them and loads whether or not they are present.
 */
public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable capture of one ship's identity, claim dimension, static flag, transform and
     * velocities, which can round-trip through NBT and be written back onto a live ship.
     */
    private static class ValkyrienShipSnapshot {
        final long id;
        final String slug;
        final String chunkClaimDimension;
        final boolean staticShip;
        final ValkyrienVectorSnapshot position;
        final ValkyrienQuaternionSnapshot rotation;
        final ValkyrienVectorSnapshot scaling;
        final ValkyrienVectorSnapshot positionInModel;
        final ValkyrienVectorSnapshot velocity;
        final ValkyrienVectorSnapshot angularVelocity;

        private ValkyrienShipSnapshot(long id, String slug, String chunkClaimDimension, boolean staticShip,
                                      ValkyrienVectorSnapshot position, ValkyrienQuaternionSnapshot rotation,
                                      ValkyrienVectorSnapshot scaling, ValkyrienVectorSnapshot positionInModel,
                                      ValkyrienVectorSnapshot velocity, ValkyrienVectorSnapshot angularVelocity) {
            this.id = id;
            this.slug = slug;
            // An empty dimension means "unknown" and matches any dimension in belongsToDimension,
            // so null is normalised here and the field is never null.
            this.chunkClaimDimension = chunkClaimDimension == null ? "" : chunkClaimDimension;
            this.staticShip = staticShip;
            this.position = position;
            this.rotation = rotation;
            this.scaling = scaling;
            this.positionInModel = positionInModel;
            this.velocity = velocity;
            this.angularVelocity = angularVelocity;
        }

        /**
         * A null slug becomes the string "null" through String.valueOf, and an isStatic result
         * that is not Boolean.TRUE, including null, counts as false.
         */
        static ValkyrienShipSnapshot capture(Object ship) throws ReflectiveOperationException {
            long id = ((Number) invokeNoArg(ship, "getId")).longValue();
            String slug = String.valueOf(invokeNoArg(ship, "getSlug"));
            String chunkClaimDimension = readChunkClaimDimension(ship);
            boolean staticShip = Boolean.TRUE.equals(invokeNoArg(ship, "isStatic"));
            Object transform = invokeNoArg(ship, "getTransform");
            Object kinematics = invokeNoArg(ship, "getKinematics");

            return new ValkyrienShipSnapshot(
                    id,
                    slug,
                    chunkClaimDimension,
                    staticShip,
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPosition")),
                    ValkyrienQuaternionSnapshot.capture(invokeNoArg(transform, "getRotation")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getScaling")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPositionInModel")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getVelocity")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getAngularVelocity"))
            );
        }

        boolean belongsToDimension(String dimensionId) {
            return this.chunkClaimDimension.isEmpty() || this.chunkClaimDimension.equals(dimensionId);
        }

        /**
         * When the snapshot has no recorded dimension, the live ship's current claim dimension
         * decides instead of matching everything.
         */
        boolean belongsToLiveShipDimension(String dimensionId, Object ship) throws ReflectiveOperationException {
            return this.chunkClaimDimension.isEmpty()
                    ? readChunkClaimDimension(ship).equals(dimensionId)
                    : this.chunkClaimDimension.equals(dimensionId);
        }

        private static String readChunkClaimDimension(Object ship) throws ReflectiveOperationException {
            Object dimension = invokeNoArg(ship, "getChunkClaimDimension");
            return dimension == null ? "" : String.valueOf(dimension);
        }

        /**
         * Teleport is tried first; any reflective or linkage failure, including an exception
         * thrown inside teleportShip (wrapped as InvocationTargetException), falls back to the
         * direct path. Flags are reapplied after whichever path ran. A failure in the direct path
         * propagates to the caller.
         */
        void restore(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            boolean restoredViaTeleport = false;
            try {
                restoreViaValkyrienTeleport(world, shipWorld, ship);
                restoredViaTeleport = true;
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesTeleportFailure(exception);
            }

            if (!restoredViaTeleport) {
                restoreDirectly(ship);
            }

            restoreShipFlags(ship);
        }

        private void restoreViaValkyrienTeleport(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            // The teleport data is built before the class lookups, so a missing JOML or
            // implementation class also ends in the direct fallback.
            Object teleportData = createShipTeleportData(getValkyrienDimensionId(world));
            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            Class<?> coreCommandsClass = Class.forName("org.valkyrienskies.core.internal.VsiCoreCommands");
            Class<?> serverShipWorldClass = Class.forName("org.valkyrienskies.core.api.world.ServerShipWorld");
            Class<?> serverShipClass = Class.forName("org.valkyrienskies.core.api.ships.ServerShip");
            Class<?> shipTeleportDataClass = Class.forName("org.valkyrienskies.core.internal.ShipTeleportData");

            Object vsCore = vsGameUtilsClass.getMethod("getVsCore").invoke(null);
            coreCommandsClass.getMethod(
                            "teleportShip",
                            serverShipWorldClass,
                            serverShipClass,
                            shipTeleportDataClass)
                    .invoke(vsCore, shipWorld, ship, teleportData);
        }

        private Object createShipTeleportData(String dimensionId) throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
            Class<?> quaterniondcClass = Class.forName("org.joml.Quaterniondc");
            Class<?> shipTeleportDataImplClass = Class.forName("org.valkyrienskies.core.impl.game.ShipTeleportDataImpl");
            Constructor<?> constructor = shipTeleportDataImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass,
                    String.class,
                    Double.class,
                    vector3dcClass);
            // Argument order must match the constructor signature above: position, rotation,
            // velocity, angular velocity, dimension, scale, then a null vector.
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    velocity.toJomlVector3d(),
                    angularVelocity.toJomlVector3d(),
                    dimensionId,
                    uniformScaleOrNull(),
                    null);
        }

        /**
         * Returns a boxed Double because the constructor is looked up with Double.class. A scale
         * counts as uniform only when y and z are each within 1e-6 of x: (2.0, 2.0000005, 2.0)
         * gives 2.0, while (1, 1, 2) gives null.
         */
        private Double uniformScaleOrNull() {
            double epsilon = 1.0E-6D;
            if (Math.abs(scaling.x - scaling.y) > epsilon
                    || Math.abs(scaling.x - scaling.z) > epsilon) {
                return null;
            }
            return scaling.x;
        }

        /**
         * The transform is built outside the try, so a failure there propagates. If any step
         * toward setKinematics fails, only the transform is set and the saved velocities are
         * dropped.
         */
        private void restoreDirectly(Object ship) throws ReflectiveOperationException {
            Object transform = createBodyTransform();
            boolean restoredKinematics = false;
            try {
                Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
                Class<?> bodyTransformClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyTransform");
                Class<?> bodyKinematicsClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyKinematics");
                Method withVelocityMethod = bodyTransformClass.getMethod(
                        "withVelocity",
                        vector3dcClass,
                        vector3dcClass);
                Object kinematics = withVelocityMethod.invoke(transform, velocity.toJomlVector3d(), angularVelocity.toJomlVector3d());
                ship.getClass().getMethod("setKinematics", bodyKinematicsClass).invoke(ship, kinematics);
                // Set only after setKinematics returns, so a failure inside that call still
                // triggers the transform-only write.
                restoredKinematics = true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall through to transform-only restore.
            }

            if (!restoredKinematics) {
                Class<?> bodyTransformClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyTransform");
                ship.getClass().getMethod("unsafeSetTransform", bodyTransformClass).invoke(ship, transform);
            }
        }

        /**
         * Each flag is set independently, so a missing setStatic does not stop setNeedsUpdating,
         * and neither failure aborts the restore.
         */
        private void restoreShipFlags(Object ship) {
            try {
                ship.getClass().getMethod("setStatic", boolean.class).invoke(ship, this.staticShip);
            } catch (ReflectiveOperationException | LinkageError ignored) {}

            try {
                ship.getClass().getMethod("setNeedsUpdating", boolean.class).invoke(ship, Boolean.TRUE);
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }

        private Object createBodyTransform() throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
            Class<?> quaterniondcClass = Class.forName("org.joml.Quaterniondc");
            Class<?> bodyTransformImplClass = Class.forName("org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl");
            Constructor<?> constructor = bodyTransformImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass);
            // Order must match the constructor: position, rotation, scaling, position in model.
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    scaling.toJomlVector3d(),
                    positionInModel.toJomlVector3d());
        }

        /**
         * Keys written here must stay in step with fromNbt.
         */
        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Id", id);
            compound.method_10582("Slug", slug);
            compound.method_10582("ChunkClaimDimension", chunkClaimDimension);
            compound.method_10556("Static", staticShip);
            compound.method_10566("Position", position.toNbt());
            compound.method_10566("Rotation", rotation.toNbt());
            compound.method_10566("Scaling", scaling.toNbt());
            compound.method_10566("PositionInModel", positionInModel.toNbt());
            compound.method_10566("Velocity", velocity.toNbt());
            compound.method_10566("AngularVelocity", angularVelocity.toNbt());
            return compound;
        }

        /**
         * A missing claim dimension reads as empty, which matches any dimension. Missing velocity
         * keys read as zero, so such a snapshot restores the ship at rest. The other keys are read
         * without a presence check.
         */
        static ValkyrienShipSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienShipSnapshot(
                    nbt.method_10537("Id"),
                    nbt.method_10558("Slug"),
                    nbt.method_10573("ChunkClaimDimension", 8) ? nbt.method_10558("ChunkClaimDimension") : "",
                    nbt.method_10577("Static"),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Position")),
                    ValkyrienQuaternionSnapshot.fromNbt(nbt.method_10562("Rotation")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Scaling")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("PositionInModel")),
                    nbt.method_10573("Velocity", 10) ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Velocity")) : ValkyrienVectorSnapshot.zero(),
                    nbt.method_10573("AngularVelocity", 10) ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("AngularVelocity")) : ValkyrienVectorSnapshot.zero()
            );
        }
    }

    private static class ValkyrienVectorSnapshot {
        final double x;
        final double y;
        final double z;

        private ValkyrienVectorSnapshot(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Reads the x(), y() and z() accessors by name, so any vector object exposing them can be
         * captured.
         */
        static ValkyrienVectorSnapshot capture(Object vector) throws ReflectiveOperationException {
            return new ValkyrienVectorSnapshot(
                    invokeDoubleNoArg(vector, "x"),
                    invokeDoubleNoArg(vector, "y"),
                    invokeDoubleNoArg(vector, "z")
            );
        }

        static ValkyrienVectorSnapshot zero() {
            return new ValkyrienVectorSnapshot(0.0D, 0.0D, 0.0D);
        }

        /**
         * Builds a new Vector3d on every call, so each caller gets its own instance.
         */
        Object toJomlVector3d() throws ReflectiveOperationException {
            Class<?> vector3dClass = Class.forName("org.joml.Vector3d");
            return vector3dClass.getConstructor(double.class, double.class, double.class).newInstance(x, y, z);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            return compound;
        }

        static ValkyrienVectorSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienVectorSnapshot(
                    nbt.method_10574("X"),
                    nbt.method_10574("Y"),
                    nbt.method_10574("Z")
            );
        }
    }

    private static class ValkyrienQuaternionSnapshot {
        final double x;
        final double y;
        final double z;
        final double w;

        private ValkyrienQuaternionSnapshot(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        static ValkyrienQuaternionSnapshot capture(Object quaternion) throws ReflectiveOperationException {
            return new ValkyrienQuaternionSnapshot(
                    invokeDoubleNoArg(quaternion, "x"),
                    invokeDoubleNoArg(quaternion, "y"),
                    invokeDoubleNoArg(quaternion, "z"),
                    invokeDoubleNoArg(quaternion, "w")
            );
        }

        Object toJomlQuaterniond() throws ReflectiveOperationException {
            Class<?> quaterniondClass = Class.forName("org.joml.Quaterniond");
            return quaterniondClass.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(x, y, z, w);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            compound.method_10549("W", w);
            return compound;
        }

        static ValkyrienQuaternionSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienQuaternionSnapshot(
                    nbt.method_10574("X"),
                    nbt.method_10574("Y"),
                    nbt.method_10574("Z"),
                    nbt.method_10574("W")
            );
        }
    }

    /**
     * A saved persistent-state entry. When existed is false, the state was not present at capture
     * time and its data is an empty compound.
     */
    private static class PersistentStateSnapshot {
        final String id;
        final boolean existed;
        final class_2487 nbt;

        private PersistentStateSnapshot(String id, boolean existed, class_2487 nbt) {
            this.id = id;
            this.existed = existed;
            this.nbt = nbt;
        }

        /**
         * Returns null instead of throwing when capture fails, so callers must handle a null
         * snapshot.
         */
        static PersistentStateSnapshot capture(String id, class_18 state) {
            try {
                return new PersistentStateSnapshot(id, true, state.method_75(new class_2487()).method_10553());
            } catch (Exception e) {
                LOGGER.warn("Failed to capture persistent state {}", id, e);
                return null;
            }
        }

        static PersistentStateSnapshot captureFile(String id, class_26 dataStorage) {
            try {
                return new PersistentStateSnapshot(id, true, readPersistentStateData(dataStorage, id));
            } catch (Exception e) {
                LOGGER.warn("Failed to capture persistent state file {}", id, e);
                return null;
            }
        }

        static PersistentStateSnapshot absent(String id) {
            return new PersistentStateSnapshot(id, false, new class_2487());
        }

        PersistentStateSnapshot copy() {
            return new PersistentStateSnapshot(id, existed, this.nbt.method_10553());
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("Id", id);
            compound.method_10556("Existed", existed);
            // Data is written only for states that existed, and fromNbt relies on this.
            if (existed) {
                compound.method_10566("Data", this.nbt.method_10553());
            }
            return compound;
        }

        static PersistentStateSnapshot fromNbt(class_2487 nbt) {
            // Only an explicit Existed=false marks a state as absent; a missing Existed key counts
            // as existed.
            boolean existed = !nbt.method_10573("Existed", 1) || nbt.method_10577("Existed");
            return new PersistentStateSnapshot(
                    nbt.method_10558("Id"),
                    existed,
                    existed ? nbt.method_10562("Data").method_10553() : new class_2487()
            );
        }
    }

    /**
     * Each part is nullable on its own. Null means that part was not captured, and restore then
     * leaves the server's current value untouched.
     */
    private static class ServerStateSnapshot {
        final class_2487 worldBorderNbt;
        final class_2487 scoreboardNbt;
        final class_2487 bossBarsNbt;

        private ServerStateSnapshot(class_2487 worldBorderNbt, class_2487 scoreboardNbt, class_2487 bossBarsNbt) {
            this.worldBorderNbt = worldBorderNbt;
            this.scoreboardNbt = scoreboardNbt;
            this.bossBarsNbt = bossBarsNbt;
        }

        static ServerStateSnapshot capture(MinecraftServer server) {
            return new ServerStateSnapshot(
                    captureWorldBorder(server.method_30002() == null ? null : server.method_30002().method_8621()),
                    captureScoreboard(server),
                    captureBossBars(server)
            );
        }

        private static class_2487 captureScoreboard(MinecraftServer server) {
            try {
                return server.method_3845().method_32705().method_75(new class_2487());
            } catch (Exception e) {
                LOGGER.warn("Failed to capture scoreboard for rollback snapshot", e);
                return null;
            }
        }

        private static class_2487 captureBossBars(MinecraftServer server) {
            try {
                return server.method_3837().method_12974();
            } catch (Exception e) {
                LOGGER.warn("Failed to capture custom boss bars for rollback snapshot", e);
                return null;
            }
        }

        /**
         * These keys and their numeric widths (long for SizeLerpTime, int for the warning values)
         * must match what restoreWorldBorder reads.
         */
        private static class_2487 captureWorldBorder(class_2784 worldBorder) {
            if (worldBorder == null) {
                return null;
            }

            class_2487 nbt = new class_2487();
            nbt.method_10549("CenterX", worldBorder.method_11964());
            nbt.method_10549("CenterZ", worldBorder.method_11980());
            nbt.method_10549("Size", worldBorder.method_11965());
            nbt.method_10549("SizeLerpTarget", worldBorder.method_11954());
            nbt.method_10544("SizeLerpTime", worldBorder.method_11962());
            nbt.method_10549("DamagePerBlock", worldBorder.method_11953());
            nbt.method_10549("SafeZone", worldBorder.method_11971());
            nbt.method_10569("WarningBlocks", worldBorder.method_11972());
            nbt.method_10569("WarningTime", worldBorder.method_11956());
            return nbt;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            if (this.worldBorderNbt != null) {
                nbt.method_10566("WorldBorder", this.worldBorderNbt.method_10553());
            }
            if (this.scoreboardNbt != null) {
                nbt.method_10566("Scoreboard", this.scoreboardNbt.method_10553());
            }
            if (this.bossBarsNbt != null) {
                nbt.method_10566("BossBars", this.bossBarsNbt.method_10553());
            }
            return nbt;
        }

        static ServerStateSnapshot fromNbt(class_2487 nbt) {
            return new ServerStateSnapshot(
                    nbt.method_10573("WorldBorder", 10) ? nbt.method_10562("WorldBorder").method_10553() : null,
                    nbt.method_10573("Scoreboard", 10) ? nbt.method_10562("Scoreboard").method_10553() : null,
                    nbt.method_10573("BossBars", 10) ? nbt.method_10562("BossBars").method_10553() : null
            );
        }

        /**
         * Parts are restored in a fixed order: world border, scoreboard, boss bars. A failure in
         * one part is logged and does not stop the others.
         */
        void restore(MinecraftServer server) {
            if (this.worldBorderNbt != null && server.method_30002() != null) {
                restoreWorldBorder(server.method_30002().method_8621(), this.worldBorderNbt);
            }

            if (this.scoreboardNbt != null) {
                restoreScoreboard(server, this.scoreboardNbt);
            }

            if (this.bossBarsNbt != null) {
                restoreBossBars(server, this.bossBarsNbt);
            }
        }

        /**
         * Every existing objective and team goes through a removal pass before the snapshot is
         * loaded. If an exception interrupts this, it is logged and whatever was already done
         * stays in place.
         */
        private static void restoreScoreboard(MinecraftServer server, class_2487 nbt) {
            try {
                class_2995 scoreboard = server.method_3845();
                // Iterates over a copy, so the loop is unaffected if the calls inside change the
                // collection the scoreboard returned.
                for (class_266 objective : new java.util.ArrayList<>(scoreboard.method_1151())) {
                    scoreboard.method_1194(objective);
                }
                for (class_268 team : new java.util.ArrayList<>(scoreboard.method_1159())) {
                    scoreboard.method_1191(team);
                }
                scoreboard.method_32704(nbt);
            } catch (Exception e) {
                LOGGER.error("Failed to restore scoreboard from rollback snapshot", e);
            }
        }

        private static void restoreBossBars(MinecraftServer server, class_2487 nbt) {
            try {
                class_3004 manager = server.method_3837();
                // Iterates over a copy for the same reason as the scoreboard loops, before the
                // saved boss bars are loaded.
                for (class_3002 bossBar : new java.util.ArrayList<>(manager.method_12969())) {
                    manager.method_12973(bossBar);
                }
                manager.method_12972(nbt);
            } catch (Exception e) {
                LOGGER.error("Failed to restore custom boss bars from rollback snapshot", e);
            }
        }

        private static void restoreWorldBorder(class_2784 worldBorder, class_2487 nbt) {
            if (worldBorder == null) {
                return;
            }

            // Centre, damage, safe zone and warnings are applied before the size, and the size is
            // applied last.
            worldBorder.method_11978(nbt.method_10574("CenterX"), nbt.method_10574("CenterZ"));
            worldBorder.method_11955(nbt.method_10574("DamagePerBlock"));
            worldBorder.method_11981(nbt.method_10574("SafeZone"));
            worldBorder.method_11967(nbt.method_10550("WarningBlocks"));
            worldBorder.method_11975(nbt.method_10550("WarningTime"));

            double size = nbt.method_10574("Size");
            double sizeLerpTarget = nbt.method_10574("SizeLerpTarget");
            long sizeLerpTime = nbt.method_10537("SizeLerpTime");
            // The saved current size becomes the start of a new lerp toward the saved target over
            // the saved remaining time. For example, Size 100, target 50 and time 20000 resume a
            // shrink from 100 to 50. A time of 0, or a target equal to the size, sets 100 at once.
            if (sizeLerpTime > 0L && sizeLerpTarget != size) {
                worldBorder.method_11957(size, sizeLerpTarget, sizeLerpTime);
            } else {
                worldBorder.method_11969(size);
            }
        }
    }
}
