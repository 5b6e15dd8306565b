package com.lannonia.testkit.mixin;

import com.lannonia.testkit.UiScenarioPointer;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the scenario pointer on to whatever reads the client's mouse position.
 */
@Mixin(MouseHandler.class)
abstract class MouseHandlerScenarioPointerMixin {
    @Inject(method = "xpos", at = @At("RETURN"), cancellable = true)
    private void renderlibUiTest$pointerX(CallbackInfoReturnable<Double> callback) {
        // window coordinates; the real position is kept while no scenario pointer is active.
        callback.setReturnValue(UiScenarioPointer.x(callback.getReturnValue()));
    }

    @Inject(method = "ypos", at = @At("RETURN"), cancellable = true)
    private void renderlibUiTest$pointerY(CallbackInfoReturnable<Double> callback) {
        callback.setReturnValue(UiScenarioPointer.y(callback.getReturnValue()));
    }

    @Inject(method = "getScaledXPos", at = @At("RETURN"), cancellable = true)
    private void renderlibUiTest$scaledPointerX(Window window, CallbackInfoReturnable<Double> callback) {
        // GUI coordinates, scaled from the window size as the client does.
        callback.setReturnValue(UiScenarioPointer.scaledX(
                callback.getReturnValue(), window.getGuiScaledWidth(), window.getScreenWidth()));
    }

    @Inject(method = "getScaledYPos", at = @At("RETURN"), cancellable = true)
    private void renderlibUiTest$scaledPointerY(Window window, CallbackInfoReturnable<Double> callback) {
        callback.setReturnValue(UiScenarioPointer.scaledY(
                callback.getReturnValue(), window.getGuiScaledHeight(), window.getScreenHeight()));
    }
}
