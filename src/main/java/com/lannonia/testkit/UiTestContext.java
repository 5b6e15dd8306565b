/*
 * Gives a scenario's assertions read access to the live client screen, the fixture that scenario
 * opened, and the current frame and animation time. Screen lookups first check that the current
 * screen is still the one the fixture opened, so an assertion fails loudly instead of inspecting
 * some other screen. Component lookups go through that hosted view by ID, and bounds come from the
 * component's arranged fragments.
 */
package com.lannonia.testkit;

import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.ManagedGuiScreen;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;
import com.lannonia.api.gui.layout.GuiLayoutFragment;

import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Ephemeral access to the fixture selected by one scenario execution. */
public final class UiTestContext {
    private final Minecraft client;
    private final UiFixtureEntry fixture;
    /**
     * Frame and time are read through suppliers on each call, so they give the value at the moment
     * of the assertion, not at construction.
     */
    private final LongSupplier frame;
    private final DoubleSupplier time;

    UiTestContext(Minecraft client, UiFixtureEntry fixture, LongSupplier frame, DoubleSupplier time) {
        this.client = client; this.fixture = fixture; this.frame = frame; this.time = time;
    }

    public Screen screen() { return client.screen; }

    public GuiView view() {
        GuiView opened = fixture.openedView();
        // Fails if the fixture opened no view, or if the client has since switched to a screen
        // that does not host that view.
        if (opened != null && screen() instanceof ManagedGuiScreen managed && managed.isFor(opened)) return opened;
        throw new IllegalStateException("The fixture does not host a managed GuiView");
    }

    /** Returns only the preview that was opened by the selected HUD fixture. */
    public ManagedHudLayoutRuntime managedHud() {
        return requireManagedHud(screen(), fixture.openedScreen(), fixture.type());
    }

    static ManagedHudLayoutRuntime requireManagedHud(Screen current, Screen opened, UiFixtureEntry.Type fixtureType) {
        // All three conditions must hold: the fixture is a managed HUD, the current screen is the
        // very instance it opened (identity, not equality), and that screen is a HUD preview.
        if (fixtureType == UiFixtureEntry.Type.MANAGED_HUD
                && current == opened && current instanceof HudPreviewScreen preview) return preview.managedRuntime();
        throw new IllegalStateException("The scenario does not host its opened managed HUD preview");
    }

    public GuiComponent<?> component(String componentId) {
        return view().findById(componentId).orElseThrow(() -> new IllegalArgumentException("No component with ID '" + componentId + "'"));
    }

    public <C extends GuiComponent<?>> C component(String componentId, Class<C> type) {
        return view().findById(componentId, type).orElseThrow(() -> new IllegalArgumentException("No component with ID '" + componentId + "'"));
    }

    /** Returns the first nonempty arranged border box of the component. */
    public GuiRect bounds(String componentId) {
        // Zero-width or zero-height fragments are skipped, so a component whose first fragment is
        // empty still resolves to a later visible box.
        return component(componentId).layoutFragments().stream().map(GuiLayoutFragment::borderBox)
            .filter(rectangle -> rectangle.width() > 0.0f && rectangle.height() > 0.0f)
            .findFirst().orElseThrow(() -> new IllegalStateException("Component has no nonempty arranged fragment: " + componentId));
    }

    public long frame() { return frame.getAsLong(); }

    public double animationTimeSeconds() { return time.getAsDouble(); }
}
