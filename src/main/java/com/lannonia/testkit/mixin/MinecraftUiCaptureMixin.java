/*
 * Notifies UI capture code with the client instance at the end of every runTick call.
 */
package com.lannonia.testkit.mixin;

import com.lannonia.testkit.UiCaptureAccess;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftUiCaptureMixin {
    @Inject(method = "runTick", at = @At("TAIL"))
    private void renderlibUiTest$afterRender(boolean advanceGameTime, CallbackInfo callback) {
        // The cast through Object turns the mixin into the Minecraft instance it is applied to.
        UiCaptureAccess.afterRender((Minecraft) (Object) this);
    }
}
