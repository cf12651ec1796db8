package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class InGameHudHardcoreHeartsMixin {
    /**
     * The texture row of hardcore hearts, 9 * 5, as the health bar picks it in a hardcore world.
     */
    @Unique
    private static final int RETURN_BY_DEATH$HARDCORE_HEART_V = 45;

    /**
     * Every heart the health bar draws takes the hardcore row while the hook answers true.
     */
    @ModifyArg(
            method = "renderHealthBar",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/hud/InGameHud;drawHeart(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/gui/hud/InGameHud$HeartType;IIIZZ)V"
            ),
            index = 4
    )
    private int returnByDeath$useHardcoreHeartRow(int v) {
        return ReturnByDeathClient.shouldRenderSubaruHardcoreHearts() ? RETURN_BY_DEATH$HARDCORE_HEART_V : v;
    }
}
