/*
 * Two injections into ManagedGuiScreen pass leftover key presses and close requests to
 * UiHarnessAccess, changing behavior only when the harness call returns true.
 */
package com.lannonia.testkit.mixin;

import com.lannonia.api.gui.ManagedGuiScreen;
import com.lannonia.testkit.UiHarnessAccess;

import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the UI test harness handle keyboard navigation that a managed screen
 * left unhandled, and return to the catalog instead of closing the screen.
 */
@Mixin(ManagedGuiScreen.class)
abstract class ManagedGuiScreenNavigationMixin {
    /**
     * Runs at RETURN, so the harness only sees keys the screen reported unhandled; a handled key
     * then reports true.
     */
    @Inject(method = "keyPressed", at = @At("RETURN"), cancellable = true)
    private void renderlibUiTest$navigate(
            KeyEvent event,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (!callback.getReturnValue()
                && UiHarnessAccess.handleManagedViewNavigation(
                event.key(), event.modifiers())) {
            callback.setReturnValue(true);
        }
    }

    /**
     * Runs at HEAD, so cancelling skips all of the screen's own close logic.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true)
    private void renderlibUiTest$returnToCatalog(CallbackInfo callback) {
        if (UiHarnessAccess.returnToCatalog()) {
            callback.cancel();
        }
    }
}
