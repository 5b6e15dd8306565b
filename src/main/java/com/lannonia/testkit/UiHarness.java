/*
 * Builds the fixture catalog for a UI test session and keeps the static state that catalog
 * navigation relies on afterwards. create() instantiates each named provider and merges its
 * registrations with the build-time index of views and fixtures. It then sorts the entries,
 * filters them by category and selector, and stores the catalog screen and direct-session flag in
 * static fields. The Session record then either opens the single selected fixture or shows the
 * catalog. returnToCatalog(), navigateRelative() and the key handlers all read catalog,
 * activeEntry and directSession, and they do nothing useful until create() and an active entry
 * have set them.
 */
package com.lannonia.testkit;

import com.lannonia.api.gui.GuiView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

final class UiHarness {
    /**
     * This field is static, so the HUD preview suppliers built in create() read it only when they
     * run, which is after create() has assigned it.
     */
    private static UiCatalogScreen catalog;
    /**
     * The fixture currently shown. Relative navigation steps from its id.
     */
    private static UiFixtureEntry activeEntry;
    /**
     * True for an interactive request whose selector asked to open one fixture directly. In that
     * case returnToCatalog() stops the client instead of showing the catalog, and relative
     * navigation is off.
     */
    private static boolean directSession;

    private UiHarness() { }

    static Session create(UiTestModels.Request request, UiTestModels.Index index) {
        RenderLibUiFixtures registered = new RenderLibUiFixtures();
        // Index providers come first, then request providers. The LinkedHashSet drops duplicates
        // but keeps that order, so each provider class registers at most once.
        Set<String> providerClasses = new LinkedHashSet<>(
            index.providers == null ? List.of() : index.providers
        );
        providerClasses.addAll(request.providers == null ? List.of() : request.providers);
        List<String> providerFailures = new ArrayList<>();
        // Each provider must be a public class with a public zero-argument constructor. Any
        // reflective or runtime failure, including one thrown from register(), is recorded as a
        // notice and does not abort the session.
        for (String providerClass : providerClasses) {
            try {
                Class<?> type = Class.forName(providerClass);
                if (!RenderLibUiFixtureProvider.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException("does not implement RenderLibUiFixtureProvider");
                }
                Constructor<?> constructor = type.getDeclaredConstructor();
                if (!Modifier.isPublic(constructor.getModifiers()) || !Modifier.isPublic(type.getModifiers())) {
                    throw new IllegalArgumentException("provider and zero-argument constructor must be public");
                }
                ((RenderLibUiFixtureProvider) constructor.newInstance()).register(registered);
            } catch (ReflectiveOperationException | RuntimeException error) {
                providerFailures.add(providerClass + ": " + error.getMessage());
            }
        }

        // The "default" state is keyed by view class name so it can take over the indexed entry
        // for that class, and a later default for the same class replaces an earlier one. Every
        // other state becomes its own entry.
        Map<String, RenderLibUiFixtures.ViewFixture> viewFactories = new LinkedHashMap<>();
        List<RenderLibUiFixtures.ViewFixture> stateFactories = new ArrayList<>();
        for (RenderLibUiFixtures.RegisteredFixture entry : registered.entries()) {
            if (entry instanceof RenderLibUiFixtures.ViewFixture view) {
                if ("default".equals(view.state())) {
                    viewFactories.put(view.viewClass().getName(), view);
                } else {
                    stateFactories.add(view);
                }
            }
        }

        List<UiFixtureEntry> entries = new ArrayList<>();
        for (UiTestModels.View view : index.views == null ? List.<UiTestModels.View>of() : index.views) {
            // remove() consumes the provider factory, so afterwards the map holds only provider
            // views the index did not list.
            RenderLibUiFixtures.ViewFixture provided = viewFactories.remove(view.className);
            Supplier<? extends GuiView> factory = provided == null
                ? reflectiveFactory(view)
                : provided.factory();
            // Without a provider, a view is usable only if the index marked both its type and its
            // no-arg constructor public. This is the same test reflectiveFactory applies.
            boolean usable = provided != null || (view.publicType && view.publicNoArgConstructor);
            String detail = provided != null
                ? "provider factory"
                : usable ? view.sourceSet + " · public zero-arg" : view.sourceSet + " · factory required";
            entries.add(UiFixtureEntry.gui(view.className, view.simpleName, view.packageName,
                    provided == null ? detail : detail + " · " + provided.label(), usable, factory));
        }
        for (RenderLibUiFixtures.ViewFixture view : viewFactories.values()) {
            entries.add(UiFixtureEntry.gui(view.viewClass().getName(), view.viewClass().getSimpleName(),
                    view.viewClass().getPackageName(),
                    "provider-only fixture · " + view.label(), true, view.factory()));
        }

        for (RenderLibUiFixtures.ViewFixture view : stateFactories) {
            String className = view.viewClass().getName();
            // State ids take the form className#state, for example a.b.Menu#hover, so they never
            // collide with the default entry keyed by the bare class name.
            entries.add(UiFixtureEntry.gui(className + "#" + view.state(),
                    view.viewClass().getSimpleName() + " [" + view.state() + "]",
                    view.viewClass().getPackageName(),
                    "named interaction state · " + view.label(), true, view.factory()));
        }

        // Screen and HUD registrations get ids made of the prefix screen:, managed-hud: or
        // immediate-hud: followed by their label. indexedType maps the two HUD prefixes back to
        // their types.
        for (RenderLibUiFixtures.RegisteredFixture entry : registered.entries()) {
            if (entry instanceof RenderLibUiFixtures.ScreenFixture screen) {
                entries.add(UiFixtureEntry.screen("screen:" + screen.label(), screen.label(),
                        UiFixtureEntry.Type.GUI, screen.factory()));
            } else if (entry instanceof RenderLibUiFixtures.ManagedHudFixture managedHud) {
                String id = "managed-hud:" + managedHud.label();
                // The preview screen is built lazily inside the supplier, so its parent is the
                // catalog assigned further down in this same call.
                entries.add(UiFixtureEntry.screen(id, managedHud.label(), UiFixtureEntry.Type.MANAGED_HUD,
                        () -> new HudPreviewScreen(catalog, managedHud.label(),
                                managedHud.factory().get(), request.background,
                                request.transparentHud, managedHud.previewKeys())));
            } else if (entry instanceof RenderLibUiFixtures.ImmediateHudFixture immediateHud) {
                String id = "immediate-hud:" + immediateHud.label();
                entries.add(UiFixtureEntry.screen(id, immediateHud.label(),
                        UiFixtureEntry.Type.IMMEDIATE_HUD,
                        () -> new HudPreviewScreen(catalog, immediateHud.label(),
                                immediateHud.renderer(), request.background, request.transparentHud)));
            }
        }
        // Indexed fixtures are added after all runtime entries, so only ids that no runtime entry
        // claimed become unavailable placeholders.
        addIndexedFixtures(entries, index.fixtures);
        // Ties on simple name fall back to the id, which gives a deterministic order.
        entries.sort(Comparator.comparing(UiFixtureEntry::simpleName)
                .thenComparing(UiFixtureEntry::id));

        UiFixtureCategory category = UiFixtureCategory.parse(request.fixtureCategory);
        // Filtering by category happens before selection, so the selector only ever sees entries
        // from the chosen category.
        List<UiFixtureEntry> categoryEntries = entries.stream().filter(category::accepts).toList();
        UiSelector.Selection selection = UiSelector.select(categoryEntries, request.classSelector);
        List<String> notices = new ArrayList<>();
        // Notices are collected in order: the selector notice, then provider failures, then the
        // empty-category message.
        if (selection.notice() != null && !selection.notice().isBlank()) {
            notices.add(selection.notice());
        }
        notices.addAll(providerFailures);
        if (categoryEntries.isEmpty()) {
            notices.add(category == UiFixtureCategory.HUD
                    ? "No HUD fixtures were discovered. Register managedHud(...) or immediateHud(...) in a public RenderLibUiFixtureProvider."
                    : "No " + category.displayName() + " fixtures were discovered.");
        }
        // The notices are joined with "; " into one string, or null when there is nothing to
        // report.
        String notice = notices.isEmpty() ? null : String.join("; ", notices);
        catalog = new UiCatalogScreen(categoryEntries, selection.matches(), selection.filter(), notice,
                request.background, category);
        // Direct mode needs both an interactive request (matched case-insensitively) and a
        // selection that asks to open directly.
        directSession = "interactive".equalsIgnoreCase(request.mode) && selection.openDirect();
        return new Session(categoryEntries, selection, catalog, registered.scenarios(),
                List.copyOf(providerFailures));
    }

    static void addIndexedFixtures(List<UiFixtureEntry> entries, List<UiTestModels.Fixture> indexedFixtures) {
        // Seeding the set with every runtime id makes add() return false both for ids already
        // claimed at runtime and for repeated index ids. Fixtures without an id are skipped.
        Set<String> runtimeEntryIds = new LinkedHashSet<>();
        for (UiFixtureEntry entry : entries) {
            runtimeEntryIds.add(entry.id());
        }
        for (UiTestModels.Fixture fixture : indexedFixtures == null
                ? List.<UiTestModels.Fixture>of() : indexedFixtures) {
            if (fixture.id != null && runtimeEntryIds.add(fixture.id)) {
                UiFixtureEntry.Type type = indexedType(fixture.id);
                // A missing name falls back to the id and a missing package to "fixture". The
                // detail is always suffixed with the note that the provider did not register at
                // runtime.
                entries.add(UiFixtureEntry.unavailable(fixture.id,
                        fixture.simpleName == null ? fixture.id : fixture.simpleName,
                        fixture.packageName == null ? "fixture" : fixture.packageName,
                        (fixture.detail == null ? "indexed fixture" : fixture.detail)
                                + " · provider did not register at runtime",
                        type));
            }
        }
    }

    /**
     * Any id without a HUD prefix, including a screen: id, is treated as GUI.
     */
    private static UiFixtureEntry.Type indexedType(String id) {
        if (id.startsWith("managed-hud:")) {
            return UiFixtureEntry.Type.MANAGED_HUD;
        }
        if (id.startsWith("immediate-hud:")) {
            return UiFixtureEntry.Type.IMMEDIATE_HUD;
        }
        return UiFixtureEntry.Type.GUI;
    }

    static void activeEntry(UiFixtureEntry entry) { activeEntry = entry; }
    static UiFixtureEntry activeEntry() { return activeEntry; }

    /**
     * Returns false if no session has been created. A direct session has no catalog to return to,
     * so the client is stopped instead.
     */
    static boolean returnToCatalog() {
        if (catalog == null) {
            return false;
        }
        if (directSession) {
            Minecraft.getInstance().stop();
            return true;
        }
        Minecraft.getInstance().setScreen(catalog);
        return true;
    }

    static void navigateRelative(int direction) {
        // Does nothing in direct sessions, before create(), or while no entry is active.
        if (!directSession && catalog != null && activeEntry != null) {
            catalog.openRelative(activeEntry.id(), direction);
        }
    }

    /**
     * Moves to a neighbouring catalog entry when the key maps to a direction.
     * Direct sessions return false, leaving the key to the caller.
     */
    static boolean handleManagedViewNavigation(int key) {
        return handleManagedViewNavigation(key, 0);
    }

    static boolean handleManagedViewNavigation(int key, int modifiers) {
        // Returns true only when the key and modifiers map to a direction and a catalog and active
        // entry exist. UiNavigationPolicy already yields 0 for direct sessions.
        int direction = UiNavigationPolicy.direction(key, modifiers, directSession);
        if (direction != 0 && catalog != null && activeEntry != null) {
            navigateRelative(direction);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the index says the class cannot be built by reflection. Otherwise the
     * class is loaded only when the supplier runs, and a reflective failure then surfaces as
     * IllegalStateException.
     */
    private static Supplier<? extends GuiView> reflectiveFactory(UiTestModels.View view) {
        if (view.publicType && view.publicNoArgConstructor) {
            return () -> {
                try {
                    Class<?> type = Class.forName(view.className);
                    return (GuiView) type.getConstructor().newInstance();
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Could not construct " + view.className, error);
                }
            };
        }
        return null;
    }

    record Session(List<UiFixtureEntry> entries, UiSelector.Selection selection, UiCatalogScreen catalog,
                   List<RenderLibUiFixtures.ScenarioFixture> scenarios, List<String> providerFailures) {
        void startInteractive(Minecraft client) {
            // The first match is opened only if it is usable; otherwise the catalog is shown.
            // activeEntry is set before open() so navigation works while the fixture is up. A
            // failed open is logged and stops the client.
            if (selection.openDirect() && selection.matches().getFirst().usable()) {
                UiFixtureEntry selected = selection.matches().getFirst();
                UiHarness.activeEntry(selected);
                try {
                    selected.open(client, catalog);
                } catch (RuntimeException error) {
                    RenderLibUiTestClient.LOGGER.error("Could not open {}", selected.id(), error);
                    client.stop();
                }
            } else {
                client.setScreen(catalog);
            }
        }
    }
}
