package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This fixed UUID is how the penalty modifier is found, replaced and removed across calls. If
     * it changes, modifiers already on players would no longer be found or cleared.
     */
    private static final UUID CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID = UUID.fromString("cd7d9438-5bf7-4c08-92c4-f3b6b3183814");

    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();

    private MinecraftServer currentServer;
    private long serverTicks;
    private static volatile boolean valkyrienSkiesFailureLogged;
    private static volatile boolean valkyrienSkiesTeleportFailureLogged;
    private static volatile boolean eurekaShipControlFailureLogged;
    private static volatile boolean eurekaMountedPlayerRepairFailureLogged;

    private static Method valkyrienGetLoadedShipManagingPosMethod;

    /**
     * Penalty state for one player. The penalty counts as active while expiresAtTick is greater
     * than serverTicks, and expiresAtTick is measured on that same counter.
     */
    private static class ChainedDeathRollbackPenalty {
        int stacks;
        long expiresAtTick;

        private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
            this.stacks = stacks;
            this.expiresAtTick = expiresAtTick;
        }
    }

    private void updateChainedDeathRollbackMaxHealthPenalty(class_3222 player, int activePenaltyCount) {
        class_1324 maxHealthAttribute = player.method_5996(class_5134.field_23716);
        if (maxHealthAttribute == null) {
            return;
        }

        class_1322 existingModifier = maxHealthAttribute.method_6199(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        if (activePenaltyCount <= 0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        // Start from the attribute's current value. If the existing modifier uses the field_6328
        // operation (the one this method writes), subtract its negative amount to add it back.
        // This keeps the cap below measured against the value without our own penalty, so it does
        // not compound from one call to the next.
        double unpenalizedMaxHealth = maxHealthAttribute.method_6194();
        if (existingModifier != null && existingModifier.method_6182() == class_1322.class_1323.field_6328) {
            unpenalizedMaxHealth -= existingModifier.method_6186();
        }

        // The penalty is one point per active stack, but it stops one point short of the
        // unpenalized maximum so max health never drops below 1. With 3 stacks and 20 unpenalized,
        // the penalty is 3 and the modifier is -3. With 3 stacks and 2.5 unpenalized, the penalty
        // is capped at 1.5.
        double maxHealthPenalty = Math.min(activePenaltyCount * 1.0F, Math.max(0.0, unpenalizedMaxHealth - 1.0));

        if (maxHealthPenalty <= 0.0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        double expectedModifierValue = -maxHealthPenalty;
        // If the modifier already holds the expected amount with the same operation, leave it
        // alone. This path runs every tick for active penalties, so a match within 0.0001 avoids a
        // remove and re-add each time.
        if (existingModifier != null
                && existingModifier.method_6182() == class_1322.class_1323.field_6328
                && Math.abs(existingModifier.method_6186() - expectedModifierValue) < 0.0001) {
            return;
        }

        // Remove the old modifier by UUID first, so at most one entry with this id is ever
        // attached.
        maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        maxHealthAttribute.method_26835(new class_1322(
                CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID,
                "Chained death rollback max health penalty",
                expectedModifierValue,
                class_1322.class_1323.field_6328
        ));
    }

    private void tickChainedDeathRollbackHealthPenalties() {
        long now = serverTicks;
        // When the penalty is switched off, every entry is discarded. The modifier is cleared only
        // for players who are currently online.
        if (!ReturnByDeathServerConfig.shouldApplyFrequentDeathRollbackMaxHealthPenalty()) {
            chainedDeathRollbackHealthPenalties.keySet().removeIf(playerUuid -> {
                class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(playerUuid);
                if (player != null) {
                    updateChainedDeathRollbackMaxHealthPenalty(player, 0);
                }
                return true;
            });
            // Rollback timestamps older than 200 ticks are pruned here and on the enabled path
            // below. This keeps the map from growing with every player who ever rolled back.
            lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > 200);
            return;
        }

        // Active entries have their modifier re-synced to the current stack count. Entries whose
        // expiry tick has been reached are dropped, and the modifier is cleared if the player is
        // online. Offline players keep whatever modifier they had until it is next updated.
        chainedDeathRollbackHealthPenalties.entrySet().removeIf(entry -> {
            if (entry.getValue().expiresAtTick > now) {
                class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    updateChainedDeathRollbackMaxHealthPenalty(player, entry.getValue().stacks);
                }
                return false;
            }

            class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
            if (player != null) {
                updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            }
            return true;
        });

        lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > 200);
    }

    private void reapplyChainedDeathRollbackHealthPenalty(class_3222 player) {
        if (!ReturnByDeathServerConfig.shouldApplyFrequentDeathRollbackMaxHealthPenalty()) {
            updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            return;
        }

        ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(player.method_5667());
        // A missing or expired state returns without touching the modifier. Clearing it is left to
        // the tick pass.
        if (penaltyState == null || penaltyState.expiresAtTick <= serverTicks) {
            return;
        }

        updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
        // Lowering max health does not lower current health by itself, so clamp it to the new
        // maximum.
        if (player.method_6032() > player.method_6063()) {
            player.method_6033(player.method_6063());
        }

        player.method_14217();
        player.method_5682().method_3760().method_14594(player);
    }

    private void restorePersistentStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            // Worlds that no longer exist and dimensions with no changed states are skipped.
            if (world == null || dimensionSnapshot.changedPersistentStates.isEmpty()) {
                continue;
            }

            class_26 manager = world.method_17983();
            for (PersistentStateSnapshot persistentStateSnapshot : dimensionSnapshot.changedPersistentStates.values()) {
                if (!shouldRestorePersistentState(persistentStateSnapshot.id)) {
                    continue;
                }

                restorePersistentState(world, manager, persistentStateSnapshot);
            }
        }
    }

    private void restorePersistentState(class_3218 world, class_26 manager, PersistentStateSnapshot snapshot) {
        Map<String, class_18> loadedStates = getLoadedPersistentStates(manager);
        try {
            // A state that did not exist at snapshot time is evicted from the cache and its file
            // deleted, so a later access cannot bring back data created after the snapshot.
            if (!snapshot.existed) {
                loadedStates.remove(snapshot.id);
                deletePersistentStateFile(manager, snapshot.id);
                return;
            }

            // The file is written before the rebuild is attempted. That way, if the factory is
            // missing or throws, the lazy reload on next access still reads the snapshot data.
            writePersistentStateFile(manager, snapshot.id, snapshot.nbt);
            Function<class_2487, ? extends class_18> factory = getPersistentStateFactory(manager, snapshot.id);
            class_18 restoredState = null;
            if (factory != null) {
                try {
                    restoredState = factory.apply(snapshot.nbt.method_10553());
                } catch (Exception exception) {
                    LOGGER.warn(
                            "Failed to rebuild persistent state {} for {}; it will be reloaded lazily",
                            snapshot.id,
                            dimensionId(world.method_27983()),
                            exception
                    );
                }
            }
            if (restoredState != null) {
                restoredState.method_78(false);
                loadedStates.put(snapshot.id, restoredState);
                cachePersistentStateReference(restoredState, world.method_27983(), snapshot.id);
            } else {
                // With no rebuilt instance, the cached entry is evicted so the next access loads
                // the file written above.
                loadedStates.remove(snapshot.id);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to restore persistent state {} for {}", snapshot.id, dimensionId(world.method_27983()), exception);
        }
    }

    private void restoreValkyrienShips(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            restoreValkyrienShips(world, dimensionSnapshot);
        }
    }

    private void neutralizeValkyrienShipControls(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            neutralizeValkyrienShipControlBatch(world, dimensionSnapshot.valkyrienShips.values());
        }
    }

    /**
     * Snapshots from other dimensions are skipped, as are ships that are no longer loaded or now
     * report a different dimension. The first reflective failure abandons the rest of the batch.
     */
    private static void neutralizeValkyrienShipControlBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);
            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }

                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship == null || !shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    continue;
                }

                neutralizeValkyrienShipControl(ship);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logEurekaShipControlFailure(exception);
        }
    }

    private static void neutralizeValkyrienShipControl(Object ship) throws ReflectiveOperationException {
        Object seatedControl = getShipAttachment(ship, "org.valkyrienskies.mod.api.SeatedControllingPlayer");
        if (seatedControl != null) {
            invokeSingleArgMethodIfPresent(seatedControl, "setForwardImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setLeftImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setUpImpulse", 0.0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setSprintOn", false);
            invokeSingleArgMethodIfPresent(seatedControl, "setCruise", false);
        }

        // The Eureka attachment is looked up only when that mod is loaded. Otherwise Class.forName
        // would throw and abort the rest of the batch.
        if (!FabricLoader.getInstance().isModLoaded("vs_eureka")) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, "org.valkyrienskies.eureka.ship.EurekaShipControl");

        if (eurekaControl == null) {
            return;
        }

        invokeSingleArgMethodIfPresent(eurekaControl, "setCruising", false);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerLinear", 0.0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerAngular", 0.0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setOldSpeed", 0.0D);
        setFieldIfPresent(eurekaControl, "controlData", null);
        setFieldIfPresent(eurekaControl, "extraForceLinear", 0.0D);
        setFieldIfPresent(eurekaControl, "extraForceAngular", 0.0D);
        setFieldIfPresent(eurekaControl, "wasCruisePressed", false);
        setFieldIfPresent(eurekaControl, "isCruising", false);
    }

    /**
     * Class.forName runs first. An absent attachment class throws ClassNotFoundException to the
     * caller, while a ship type without getAttachment simply yields null.
     */
    private static Object getShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method getAttachmentMethod;
        try {
            getAttachmentMethod = ship.getClass().getMethod("getAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
        return getAttachmentMethod.invoke(ship, attachmentClass);
    }

    private static void removeShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method removeAttachmentMethod;
        try {
            removeAttachmentMethod = ship.getClass().getMethod("removeAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return;
        }
        removeAttachmentMethod.invoke(ship, attachmentClass);
    }

    /**
     * Uses the first public method, inherited ones included, that has this name and one parameter.
     * Which overload wins is not defined when several exist. A missing method is silently skipped.
     */
    private static void invokeSingleArgMethodIfPresent(Object target, String methodName, Object value) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                method.invoke(target, value);
                return;
            }
        }
    }

    /**
     * getDeclaredField sees only fields declared on the target's own class, not on its
     * superclasses. A missing field is silently skipped.
     */
    private static void setFieldIfPresent(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (NoSuchFieldException ignored) {
        }
    }

    private void tickEurekaMountedPlayerRepair(MinecraftServer server) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies") || !FabricLoader.getInstance().isModLoaded("vs_eureka")) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            class_1297 vehicle = player.method_5854();
            // The vehicle is matched by class name, so this code has no compile-time dependency on
            // Valkyrien Skies.
            if (vehicle == null || !"org.valkyrienskies.mod.common.entity.ShipMountingEntity".equals(vehicle.getClass().getName())) {
                continue;
            }

            try {
                repairMountedEurekaShipControl(player, vehicle);
            } catch (ReflectiveOperationException | LinkageError exception) {
                logEurekaMountedPlayerRepairFailure(exception);
                return;
            }
        }
    }

    private static void repairMountedEurekaShipControl(class_3222 player, class_1297 vehicle) throws ReflectiveOperationException {
        Object ship = getValkyrienLoadedShipManagingPos(player.method_51469(), vehicle.method_24515());
        if (ship == null) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, "org.valkyrienskies.eureka.ship.EurekaShipControl");
        if (eurekaControl == null) {
            return;
        }

        // A vehicle without isController throws NoSuchMethodException, which the caller treats as
        // a repair failure.
        Method isControllerMethod = vehicle.getClass().getMethod("isController");
        if (!Boolean.TRUE.equals(isControllerMethod.invoke(vehicle))) {
            invokeSingleArgMethodIfPresent(vehicle, "setController", true);
        }

        invokeSingleArgMethodIfPresent(eurekaControl, "setSeatedPlayer", player);
    }

    private static void captureValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
            return;
        }

        try {
            String dimensionId = getValkyrienDimensionId(world);
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            // If the ship collection is not iterable, the method returns and the previously
            // captured ships stay in place.
            if (!(allShips instanceof Iterable<?> ships)) {
                return;
            }

            // The map is cleared only after the ship lookup succeeded. A later failure partway
            // through the loop can still leave it partly filled.
            dimensionSnapshot.valkyrienShips.clear();
            for (Object ship : ships) {
                ValkyrienShipSnapshot shipSnapshot = ValkyrienShipSnapshot.capture(ship);
                if (shipSnapshot == null || !shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }
                dimensionSnapshot.valkyrienShips.put(shipSnapshot.id, shipSnapshot);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to capture Valkyrien Skies ship transforms", exception);
        }
    }

    private static void restoreValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        restoreValkyrienShipBatch(world, dimensionSnapshot.valkyrienShips.values());
    }

    /**
     * Returns the number of ships restored. If any reflective step fails, it returns 0, even when
     * some ships were already restored.
     */
    private static int restoreValkyrienShipBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);

            int restoredShips = 0;
            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }

                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship == null || !shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    continue;
                }

                shipSnapshot.restore(world, shipWorld, ship);
                restoredShips++;
            }
            return restoredShips;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to restore Valkyrien Skies ship transforms", exception);
            return 0;
        }
    }

    private static Object getValkyrienShipWorld(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        return vsGameUtilsClass.getMethod("getShipObjectWorld", class_3218.class).invoke(null, world);
    }

    private static Object getValkyrienAllShips(Object shipWorld) throws ReflectiveOperationException {
        return shipWorld.getClass().getMethod("getAllShips").invoke(shipWorld);
    }

    private static String getValkyrienDimensionId(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        return String.valueOf(vsGameUtilsClass.getMethod("getDimensionId", class_1937.class).invoke(null, world));
    }

    private static Object getValkyrienLoadedShipManagingPos(class_3218 world, class_2338 pos) throws ReflectiveOperationException {
        return getValkyrienLoadedShipManagingPosMethod().invoke(null, world, pos);
    }

    /**
     * The cache is a plain static field. Concurrent first calls may each resolve the method, but
     * they arrive at the same result.
     */
    private static Method getValkyrienLoadedShipManagingPosMethod() throws ReflectiveOperationException {
        if (valkyrienGetLoadedShipManagingPosMethod != null) {
            return valkyrienGetLoadedShipManagingPosMethod;
        }

        // Tries each known parameter signature in turn and caches the first match.
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        try {
            valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_1937.class, class_2382.class);
        } catch (NoSuchMethodException ignored) {
            try {
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_3218.class, class_2382.class);
            } catch (NoSuchMethodException ignoredAgain) {
                // If none of the three signatures exists, NoSuchMethodException propagates and
                // nothing is cached, so the lookup is retried on the next call.
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos", class_1937.class, class_2338.class);
            }
        }
        return valkyrienGetLoadedShipManagingPosMethod;
    }

    /**
     * Each of these log-once flags is static, so only the first failure is logged for the whole
     * JVM. The flags are shared by every instance and are never reset.
     */
    private static void logValkyrienSkiesFailure(String message, Throwable exception) {
        if (valkyrienSkiesFailureLogged) {
            return;
        }

        valkyrienSkiesFailureLogged = true;
        LOGGER.warn("{}; VS ship positions will fall back to live data", message, exception);
    }

    private static void logValkyrienSkiesTeleportFailure(Throwable exception) {
        if (valkyrienSkiesTeleportFailureLogged) {
            return;
        }

        valkyrienSkiesTeleportFailureLogged = true;
        LOGGER.warn("Failed to teleport Valkyrien Skies ship via VS API; falling back to direct transform restore", exception);
    }

    private static void logEurekaShipControlFailure(Throwable exception) {
        if (eurekaShipControlFailureLogged) {
            return;
        }

        eurekaShipControlFailureLogged = true;
        LOGGER.warn("Failed to neutralize Valkyrien Skies/Eureka ship controls before rollback; moving ships may drift during restore", exception);
    }

    private static void logEurekaMountedPlayerRepairFailure(Throwable exception) {
        if (eurekaMountedPlayerRepairFailureLogged) {
            return;
        }

        eurekaMountedPlayerRepairFailureLogged = true;
        LOGGER.warn("Failed to repair Eureka mounted player controls; reloaded helm seats may remain non-drivable", exception);
    }

    /**
     * Returns false when Valkyrien Skies is absent, when an argument is null, or when the
     * reflective call fails.
     */
    private static boolean isValkyrienShipyardBlock(class_3218 world, class_2338 pos) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies") || world == null || pos == null) {
            return false;
        }

        try {
            return Boolean.TRUE.equals(getValkyrienIsBlockInShipyardMethod().invoke(null, world, pos));
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesShipyardFailure(exception);
            return false;
        }
    }

    /**
     * Returns false when Valkyrien Skies is absent, when the world is null, or when the reflective
     * call fails.
     */
    private static boolean isValkyrienShipyardChunk(class_3218 world, int chunkX, int chunkZ) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies") || world == null) {
            return false;
        }

        try {
            return Boolean.TRUE.equals(getValkyrienIsChunkInShipyardMethod().invoke(null, world, chunkX, chunkZ));
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesShipyardFailure(exception);
            return false;
        }
    }

}
