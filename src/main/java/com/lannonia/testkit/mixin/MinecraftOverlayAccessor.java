/*
 * Gives test code read access to the Minecraft client's private overlay field through a Mixin
 * accessor.
 */
package com.lannonia.testkit.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftOverlayAccessor {
    @Accessor("overlay")
    Overlay renderlibUiTest$getOverlay();
}
