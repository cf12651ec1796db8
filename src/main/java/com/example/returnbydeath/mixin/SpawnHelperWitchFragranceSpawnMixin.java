/*
 * Wraps each per-chunk call to SpawnHelper.spawnEntitiesInChunk made by spawn. The original pass
 * always runs first. For one spawn group, and when two world conditions hold, it then runs extra
 * passes. The snapshot manager gives their number for the chunk in tenths. Each extra pass first
 * checks the spawn cap through the info accessor, so extra passes add nothing once the chunk's
 * group is full.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1311;
import net.minecraft.class_1948;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1948.class)
public abstract class SpawnHelperWitchFragranceSpawnMixin {
    /**
     * After the redirected call's own five arguments, the handler also receives spawn's own
     * arguments. Of these, only info is used, as the source of the cap check.
     */
    @Redirect(
            method = "spawn",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/SpawnHelper;spawnEntitiesInChunk(Lnet/minecraft/entity/SpawnGroup;Lnet/minecraft/server/world/ServerWorld;Lnet/minecraft/world/chunk/WorldChunk;Lnet/minecraft/world/SpawnHelper$Checker;Lnet/minecraft/world/SpawnHelper$Runner;)V"
            )
    )
    private static void rollbackResurgence$doubleWitchFragranceNightMonsterSpawns(
            class_1311 group,
            class_3218 world,
            class_2818 chunk,
            class_1948.class_5261 checker,
            class_1948.class_5259 runner,
            class_3218 originalWorld,
            class_2818 originalChunk,
            class_1948.class_5262 info,
            boolean spawnAnimals,
            boolean spawnMonsters,
            boolean rareSpawn
    ) {
        class_1948.method_8663(group, world, chunk, checker, runner);
        // For any other group, or when either world check fails, the chunk gets just the single
        // original pass.
        if (group != class_1311.field_6302 || !world.method_8597().comp_642() || world.method_8530()) {
            return;
        }

        int extraPassTenths = ReturnByDeathMod.getSnapshotManager()
                .getWitchFragranceNightSpawnExtraPassTenths(world, chunk.method_12004());
        // Zero or a negative count means no extra passes.
        if (extraPassTenths <= 0) {
            return;
        }

        // Whole tenths-of-ten always run as extra passes; the remainder runs with that chance out of ten.
        int guaranteedExtraPasses = extraPassTenths / 10;
        // Example: 25 tenths gives two guaranteed passes and a remainder of 5, so a third pass
        // runs with a 5 in 10 chance.
        int fractionalExtraPassTenths = extraPassTenths % 10;
        SpawnHelperInfoAccessor infoAccessor = (SpawnHelperInfoAccessor) info;
        ReturnByDeathMod.runWitchFragranceExtraSpawnPass(() -> {
            for (int i = 0; i < guaranteedExtraPasses; i++) {
                runExtraPassIfBelowCap(group, world, chunk, checker, runner, infoAccessor);
            }

            // The draw lies from 0 to 9, so a remainder of r passes r of the ten outcomes.
            if (fractionalExtraPassTenths > 0 && world.method_8409().method_43048(10) < fractionalExtraPassTenths) {
                runExtraPassIfBelowCap(group, world, chunk, checker, runner, infoAccessor);
            }
        });
    }

    private static void runExtraPassIfBelowCap(
            class_1311 group,
            class_3218 world,
            class_2818 chunk,
            class_1948.class_5261 checker,
            class_1948.class_5259 runner,
            SpawnHelperInfoAccessor infoAccessor
    ) {
        // Rechecks the cap before each pass, because an earlier pass may already have filled it.
        if (infoAccessor.rollbackResurgence$isBelowCap(group, chunk.method_12004())) {
            class_1948.method_8663(group, world, chunk, checker, runner);
        }
    }
}
