package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_490.class)
public class InventoryScreenAlAreaMixin {
    /**
     * Drawn at the end of render, on top of the screen, beside its background.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void returnByDeath$renderAlAreaStatus(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        HandledScreenAccessor screen = (HandledScreenAccessor) (Object) this;
        ReturnByDeathClient.renderAlAreaInventoryStatus(context, screen.returnByDeath$getX(), screen.returnByDeath$getY());
    }

    /**
     * Checked first; a click on the Al area button is consumed, so the screen never sees it.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void returnByDeath$clickAlAreaStatus(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        HandledScreenAccessor screen = (HandledScreenAccessor) (Object) this;
        if (ReturnByDeathClient.handleAlAreaInventoryStatusClick(screen.returnByDeath$getX(), screen.returnByDeath$getY(), mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }
}
