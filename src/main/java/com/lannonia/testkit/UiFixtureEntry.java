/*
 * Describes one catalog fixture (a GUI view, a managed HUD or an immediate HUD) and opens it on
 * request. Each of the three factory methods sets at most one of the two suppliers, and an
 * unavailable entry gets neither. open() clears what the previous call recorded, builds and opens
 * the fixture, and then records the screen the client shows. Callers read that result back through
 * openedView() and openedScreen().
 */
package com.lannonia.testkit;

import com.lannonia.api.gui.GuiView;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class UiFixtureEntry {
    private final String id;
    private final String simpleName;
    private final String packageName;
    private final String detail;
    private final Type type;
    private final boolean usable;
    private final Supplier<? extends GuiView> viewFactory;
    private final Supplier<? extends Screen> screenFactory;
    /**
     * Set by the last open() to the view it opened. It is null when the fixture was a screen, was
     * unusable, or failed to open.
     */
    private GuiView openedView;
    /**
     * Holds client.screen as read right after the last successful open(). It is null if the entry
     * was unusable or the open threw.
     */
    private Screen openedScreen;

    enum Type {GUI, MANAGED_HUD, IMMEDIATE_HUD}

    private UiFixtureEntry(String id, String simpleName, String packageName, String detail, Type type,
                           boolean usable, Supplier<? extends GuiView> viewFactory,
                           Supplier<? extends Screen> screenFactory) {
        this.id = id;
        this.simpleName = simpleName;
        this.packageName = packageName;
        this.detail = detail;
        this.type = type;
        this.usable = usable;
        this.viewFactory = viewFactory;
        this.screenFactory = screenFactory;
    }

    /**
     * The first argument becomes the entry id, so a view's state entries can pass a different id
     * from the bare class name.
     */
    static UiFixtureEntry gui(String className, String simpleName, String packageName, String detail,
                              boolean usable, Supplier<? extends GuiView> factory) {
        return new UiFixtureEntry(className, simpleName, packageName, detail, Type.GUI, usable, factory, null);
    }

    /**
     * Screen fixtures are always usable. They keep the label as their simple name, with the fixed
     * package "fixture" and detail "provider fixture".
     */
    static UiFixtureEntry screen(String id, String label, Type type, Supplier<? extends Screen> factory) {
        return new UiFixtureEntry(id, label, "fixture", "provider fixture", type, true, null, factory);
    }

    /** An indexed fixture whose provider did not register it at runtime. */
    static UiFixtureEntry unavailable(String id, String label, String packageName, String detail, Type type) {
        return new UiFixtureEntry(id, label, packageName, detail, type, false, null, null);
    }

    String id() { return id; }
    String simpleName() { return simpleName; }
    String packageName() { return packageName; }
    String detail() { return detail; }
    Type type() { return type; }
    boolean usable() { return usable; }

    void open(Minecraft client, Screen catalog) {
        // Both fields are reset first, so a skipped or failed open never leaves the previous
        // fixture visible through the getters.
        openedView = null;
        openedScreen = null;
        if (!usable) {
            return;
        }
        // A view fixture goes through its own GuiView lifecycle with devtools enabled. A view that
        // still reports closed afterwards is treated as an error rather than silently ignored.
        if (viewFactory != null) {
            GuiView view = Objects.requireNonNull(viewFactory.get(), "fixture view");
            view.devtoolsEnabled(true);
            view.open();
            if (!view.isOpen()) {
                throw new IllegalStateException("Fixture view declined opening");
            }
            openedView = view;
        } else {
            client.setScreen(Objects.requireNonNull(screenFactory.get(), "fixture screen"));
        }
        // This is read after either branch, so for a view fixture it is whatever screen the view's
        // open() installed.
        openedScreen = client.screen;
    }

    GuiView openedView() { return openedView; }
    Screen openedScreen() { return openedScreen; }
}
