/*
 * Full-screen preview for one HUD fixture, either an immediate HudRenderer or a ManagedHudLayout
 * driven through its own ManagedHudLayoutRuntime, drawn over a solid or checkered background.
 * Managed elements are ticked and rendered by this screen. Key presses go first to harness fixture
 * navigation, then to the preview key predicate, then to the base screen. Once removed runs, the
 * runtime is closed a single time and tick, render and key handling do nothing.
 */
package com.lannonia.testkit;

import com.lannonia.api.GuiCanvas;
import com.lannonia.api.HudRenderer;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

final class HudPreviewScreen extends Screen {
    private final Screen parent;
    private final HudRenderer immediate;
    private final ManagedHudLayoutRuntime managed;
    private final RenderColor background;
    private final BiPredicate<ManagedHudLayoutRuntime, KeyEvent> previewKeys;
    private boolean removed;

    HudPreviewScreen(
            Screen parent,
            String id,
            HudRenderer renderer,
            String modeName,
            boolean transparent
    ) {
        // The font is looked up only when a Minecraft instance exists; otherwise null is passed.
        super(Minecraft.getInstance(), Minecraft.getInstance() == null
                ? null
                : Minecraft.getInstance().font, Component.literal(id));
        this.parent = parent;
        this.immediate = renderer;
        this.managed = null;
        // A transparent preview uses a zero-alpha color, which also turns off the checkerboard;
        // otherwise modeName is parsed as a hex color with a dark fallback.
        this.background = transparent ? RenderColor.argb(0) : parseColor(modeName);
        // Immediate previews never consume preview keys.
        this.previewKeys = (runtime, event) -> false;
    }

    HudPreviewScreen(
            Screen parent,
            String id,
            ManagedHudLayout layout,
            String modeName,
            boolean transparent
    ) {
        this(parent, id, layout, modeName, transparent, (runtime, event) -> false);
    }

    HudPreviewScreen(
            Screen parent,
            String id,
            ManagedHudLayout layout,
            String modeName,
            boolean transparent,
            BiPredicate<ManagedHudLayoutRuntime, KeyEvent> previewKeys
    ) {
        super(Minecraft.getInstance(), Minecraft.getInstance() == null
                ? null
                : Minecraft.getInstance().font, Component.literal(id));
        this.parent = parent;
        this.immediate = null;
        this.managed = new ManagedHudLayoutRuntime(layout);
        this.background = transparent ? RenderColor.argb(0) : parseColor(modeName);
        this.previewKeys = Objects.requireNonNull(
                previewKeys, "previewKeys");
    }

    /**
     * Throws for immediate previews and after removal, because the runtime is closed at that
     * point.
     */
    ManagedHudLayoutRuntime managedRuntime() {
        if (removed || managed == null) {
            throw new IllegalStateException(
                    "The current fixture is not an active managed HUD preview");
        }
        return managed;
    }

    @Override
    public void tick() {
        if (!removed && managed != null) {
            for (ManagedHudLayoutRuntime.ElementRuntime element
                    : managed.elements()) {
                element.tick();
            }
        }
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        if (removed) {
            return;
        }
        GuiCanvas canvas = GuiCanvas.of(graphics);
        canvas.rect(0, 0, width, height, background);
        // Cells are 24 pixels, clipped at the screen edge, and only cells whose column plus row is
        // even are painted: (0,0) and (24,24) are filled, (24,0) is not.
        for (int x = 0; background.alpha() > 0 && x < width; x += 24) {
            for (int y = 0; y < height; y += 24) {
                if (((x / 24 + y / 24) % 2) == 0) {
                    canvas.rect(x, y, Math.min(width, x + 24), Math.min(height, y + 24),
                            RenderColor.hex("#FF0B1828"));
                }
            }
        }
        if (managed != null) {
            for (ManagedHudLayoutRuntime.ElementRuntime element
                    : managed.elements()) {
                element.render(graphics, width, height,
                        minecraft.getDeltaTracker());
            }
        } else if (immediate != null) {
            immediate.render(canvas, minecraft.getDeltaTracker());
        }
        // Drawn last so the hint stays on top of the fixture.
        canvas.text("HUD PREVIEW · Esc returns · Alt+Left/Right changes fixture",
                12, 12, RenderColor.hex("#FFE8F7FF"));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (removed) {
            return false;
        }
        // Harness navigation is tried before the preview keys, so Alt+Left/Right switches fixtures
        // even in a managed preview.
        if (UiHarness.handleManagedViewNavigation(
                event.key(), event.modifiers())) {
            return true;
        }
        if (managed != null && previewKeys.test(managed, event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // removed may be called more than once; the guard makes sure the managed runtime is closed
        // only once.
        if (removed) {
            return;
        }
        removed = true;
        if (managed != null) {
            managed.close();
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Falls back to the parent screen only when the harness does not return to its catalog.
        if (!UiHarness.returnToCatalog()) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static RenderColor parseColor(String value) {
        try {
            return RenderColor.hex(value);
        } catch (RuntimeException ignored) {
            return RenderColor.hex("#FF07101D");
        }
    }
}
