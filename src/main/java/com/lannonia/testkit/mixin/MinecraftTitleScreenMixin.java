/*
 * Intercepts Minecraft's setScreen so that, while the system property renderlib.ui.request holds a
 * non-blank value, requests to open the title screen are dropped.
 */
package com.lannonia.testkit.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftTitleScreenMixin {
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void renderlibUiTest$skipTitleScreen(Screen screen, CallbackInfo callback) {
        // The property is read on each call, so changing it takes effect immediately.
        String request = System.getProperty("renderlib.ui.request");
        if (request != null && !request.isBlank() && screen instanceof TitleScreen) {
            // Cancelling at HEAD skips the whole setScreen body, leaving the current screen in
            // place.
            callback.cancel();
        }
    }
}
