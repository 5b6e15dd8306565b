/*
 * Collects UI test fixtures and scenarios into two ordered lists, which the package reads back
 * through entries() and scenarios(). Each public registration method trims and checks its label
 * with requireLabel and null-checks its arguments. It then wraps them in one of the four records
 * behind the sealed RegisteredFixture interface, or in a ScenarioFixture, and appends the result.
 * Duplicate labels are rejected only among screens and among scenarios, so views and HUDs may
 * share a label with each other or with a screen.
 */
package com.lannonia.testkit;

import com.lannonia.api.HudRenderer;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Explicit, grep-friendly fixture registry. */
public final class RenderLibUiFixtures {
    /**
     * Holds all four fixture kinds in registration order.
     */
    private final List<RegisteredFixture> entries = new ArrayList<>();
    private final List<ScenarioFixture> scenarios = new ArrayList<>();

    /** Registers a default-state retained view using its simple class name. */
    public <T extends GuiView> void view(
            Class<T> viewClass,
            Supplier<? extends T> factory
    ) {
        // The label comes from the class, so FooView.class registers as "FooView" with state
        // "default".
        view(viewClass.getSimpleName(), viewClass, factory);
    }

    /** Registers a default-state retained view. */
    public <T extends GuiView> void view(
            String label,
            Class<T> viewClass,
            Supplier<? extends T> factory
    ) {
        // The caller's label is trimmed and stored with the fixed state "default", unlike
        // viewState, which derives the label from the class and state.
        entries.add(new ViewFixture(
                requireLabel(label),
                "default",
                Objects.requireNonNull(viewClass, "viewClass"),
                Objects.requireNonNull(factory, "factory")));
    }

    /** Registers a retained-view fixture state produced by an explicit setup hook. */
    public <T extends GuiView> void viewState(
            String state,
            Class<T> viewClass,
            Supplier<? extends T> factory,
            Consumer<? super T> setup
    ) {
        // The state string is validated and setup is null-checked here at registration, but
        // factory is only checked when the wrapped supplier first runs.
        var label = requireLabel(state);
        Objects.requireNonNull(setup, "setup");
        // Each call of the wrapped supplier builds a fresh view and applies setup before handing
        // it out, so every instance starts in the same state.
        viewStateFactory(label, viewClass, () -> {
            var view = Objects.requireNonNull(factory, "factory").get();
            setup.accept(view);
            return view;
        });
    }

    /**
     * The label combines the class and state, so LoginView.class with state "error" becomes
     * "LoginView [error]".
     */
    private <T extends GuiView> void viewStateFactory(
            String state,
            Class<T> viewClass,
            Supplier<? extends T> factory
    ) {
        entries.add(new ViewFixture(
                viewClass.getSimpleName() + " [" + state + "]",
                state,
                Objects.requireNonNull(viewClass, "viewClass"),
                Objects.requireNonNull(factory, "factory")));
    }

    /** Registers a managed HUD with no preview hotkeys. */
    public void managedHud(String label, Supplier<ManagedHudLayout> factory) {
        // The default handler returns false for every key event and never touches the runtime.
        managedHud(label, factory, (runtime, event) -> false);
    }

    /** Registers a managed HUD together with its preview key handler. */
    public void managedHud(
            String label,
            Supplier<ManagedHudLayout> factory,
            BiPredicate<ManagedHudLayoutRuntime, KeyEvent> previewKeys
    ) {
        entries.add(new ManagedHudFixture(
                requireLabel(label),
                Objects.requireNonNull(factory, "factory"),
                Objects.requireNonNull(previewKeys, "previewKeys")));
    }

    /** Registers an immediate HUD renderer. */
    public void immediateHud(String label, HudRenderer renderer) {
        entries.add(new ImmediateHudFixture(
                requireLabel(label),
                Objects.requireNonNull(renderer, "renderer")));
    }

    /** Registers a complete Minecraft screen fixture; labels must be unique among screens. */
    public void screen(String label, Supplier<? extends Screen> factory) {
        var checked = requireLabel(label);
        // Only ScreenFixture entries are compared, using the trimmed label, so " Main" and "Main"
        // collide while a view labelled "Main" does not.
        if (entries.stream()
                .anyMatch(entry -> entry instanceof ScreenFixture screen
                        && screen.label().equals(checked))) {
            throw new IllegalArgumentException("Duplicate screen fixture label: " + checked);
        }
        entries.add(new ScreenFixture(checked, Objects.requireNonNull(factory, "factory")));
    }

    /** Snapshot of the registered fixtures. */
    List<RegisteredFixture> entries() {
        // Returns an unmodifiable copy, so later registrations do not show up in a snapshot
        // already taken.
        return List.copyOf(entries);
    }

    /** Registers a scenario that runs against the fixture with the given id. */
    public void scenario(String label, String fixtureId, UiTestScenario scenario) {
        var checked = requireLabel(label);
        // Scenario labels must be unique, but fixtureId is only checked for being non-blank and is
        // not matched against registered entries here.
        if (scenarios.stream().anyMatch(entry -> entry.label().equals(checked))) {
            throw new IllegalArgumentException("Duplicate scenario label: " + checked);
        }
        scenarios.add(new ScenarioFixture(
                checked,
                requireLabel(fixtureId),
                Objects.requireNonNull(scenario, "scenario")));
    }

    /** Snapshot of the registered scenarios. */
    List<ScenarioFixture> scenarios() {
        return List.copyOf(scenarios);
    }

    record ScenarioFixture(String label, String fixtureId, UiTestScenario scenario) {
    }

    /**
     * Because the interface is sealed to the four fixture records, a switch over its
     * implementations can be exhaustive.
     */
    sealed interface RegisteredFixture
            permits ViewFixture, ManagedHudFixture, ImmediateHudFixture, ScreenFixture {
        String label();
    }

    /**
     * Fixture labels, view states, scenario labels and fixture ids all pass through here; for
     * example, "  Menu " becomes "Menu", while "   " throws IllegalArgumentException.
     */
    private static String requireLabel(String label) {
        var value = Objects.requireNonNull(label, "label").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Fixture label cannot be blank");
        }
        return value;
    }

    /**
     * The state is "default" for view() registrations and the caller's trimmed state for
     * viewState().
     */
    record ViewFixture(
            String label,
            String state,
            Class<? extends GuiView> viewClass,
            Supplier<? extends GuiView> factory
    ) implements RegisteredFixture {
    }

    record ManagedHudFixture(
            String label,
            Supplier<ManagedHudLayout> factory,
            BiPredicate<ManagedHudLayoutRuntime, KeyEvent> previewKeys
    ) implements RegisteredFixture {
    }

    record ImmediateHudFixture(String label, HudRenderer renderer)
            implements RegisteredFixture {
    }

    record ScreenFixture(String label, Supplier<? extends Screen> factory)
            implements RegisteredFixture {
    }
}
