/*
 * Tests the test kit in the same JVM: registration rules, harness discovery from the example
 * index, catalog navigation and filtering, HUD preview keys and teardown, scenario builder checks
 * and scenario target checks. Screens are driven by calling their key and char handlers directly
 * and rendered into a BufferedImage through GuiGraphicsExtractor for pixel checks.
 */
package com.lannonia.testkit;

import com.google.gson.Gson;
import com.lannonia.api.GuiCanvas;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.example.CounterView;
import com.lannonia.example.SketchScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Registration, discovery, the catalog, HUD previews and scenarios, on a client stand-in without mixins. */
class UiFixturesTest {
    /**
     * A minimal valid scenario with one passing assertion, shared where only registration or
     * targeting matters.
     */
    private static final UiTestScenario ASSERTING = UiTestScenario.builder().assertThat("ok", context -> true).build();

    /**
     * Reads the same example index file that HostRun hands to the launched client.
     */
    static UiTestModels.Index index() throws Exception {
        return new Gson().fromJson(Files.readString(HostRun.INDEX), UiTestModels.Index.class);
    }

    static UiTestModels.Request request(String mode, String selector) {
        var request = new UiTestModels.Request();
        request.mode = mode;
        request.classSelector = selector;
        return request;
    }

    /**
     * Sends the key to whatever screen is current, with no modifiers, so after a screen change the
     * next press reaches the new screen.
     */
    private static void press(Minecraft client, int key) {
        client.screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    private static BufferedImage frame(Screen screen) {
        var image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        // One frame with the pointer at (0, 0) and a partial tick of 0; the extractor is closed
        // before the image is returned.
        try (var graphics = new GuiGraphicsExtractor(image, 1)) {
            screen.extractRenderState(graphics, 0, 0, 0);
        }
        return image;
    }

    /** Whether anything but the background is drawn in the bottom line, where the catalog shows its notice. */
    private static boolean showsNotice(UiCatalogScreen catalog) {
        BufferedImage image = frame(catalog);
        // Scans the bottom 22 rows, and any pixel that differs from the background colour counts
        // as the notice.
        return IntStream.range(catalog.height - 22, catalog.height).anyMatch(y -> IntStream.range(0, catalog.width)
                .anyMatch(x -> image.getRGB(x, y) != 0xFF07101D));
    }

    @Test
    void registryRejectsBlankAndDuplicateLabels() {
        var fixtures = new RenderLibUiFixtures();
        // A blank label is rejected.
        assertThrows(IllegalArgumentException.class, () -> fixtures.view(" ", CounterView.class, CounterView::new));
        fixtures.screen("Pad", SketchScreen::new);
        // Labels are trimmed before the duplicate check, so " Pad " clashes with "Pad" among
        // screens. The immediate HUD "Pad" below is still accepted, which the two "Pad" entries in
        // the list confirm.
        assertThrows(IllegalArgumentException.class, () -> fixtures.screen(" Pad ", SketchScreen::new));
        fixtures.immediateHud("Pad", (canvas, delta) -> { });
        // The view-state label is trimmed and listed as "CounterView [filled]".
        fixtures.viewState(" filled ", CounterView.class, CounterView::new, view -> view.name().type("x"));
        assertEquals(List.of("Pad", "Pad", "CounterView [filled]"),
                fixtures.entries().stream().map(RenderLibUiFixtures.RegisteredFixture::label).toList());
        var state = (RenderLibUiFixtures.ViewFixture) fixtures.entries().getLast();
        // The factory stored for a view state already applies its setup, so a freshly built view
        // holds "x".
        assertEquals("x", ((CounterView) state.factory().get()).name().text());
        fixtures.scenario("s", "screen:Pad", ASSERTING);
        // Scenario names are trimmed for duplicates too, and a blank target is rejected.
        assertThrows(IllegalArgumentException.class, () -> fixtures.scenario(" s", "screen:Pad", ASSERTING));
        assertThrows(IllegalArgumentException.class, () -> fixtures.scenario("t", " ", ASSERTING));
    }

    @Test
    void harnessBuildsEntriesAndCollectsProviderFailures() throws Exception {
        var request = request("capture", null);
        // A class that is not a provider, a missing class and a real provider: the first two
        // become failures and discovery goes on.
        request.providers = List.of("java.lang.String", "com.lannonia.example.Missing", TestFixtures.class.getName());
        var session = UiHarness.create(request, index());
        // Includes indexed-only entries such as HiddenView and Retired panel. The order follows
        // the labels alphabetically (Clock HUD, CounterView, CounterView [filled], …, Status HUD),
        // not the ids, which is why managed-hud comes last.
        assertEquals(List.of("immediate-hud:Clock HUD", "com.lannonia.example.CounterView",
                        "com.lannonia.example.CounterView#filled", "com.lannonia.example.HiddenView",
                        "screen:Retired panel", "screen:Sketch pad", "managed-hud:Status HUD"),
                session.entries().stream().map(UiFixtureEntry::id).toList());
        // For the missing class, the text after the colon is the class name itself.
        assertEquals(List.of("java.lang.String: does not implement RenderLibUiFixtureProvider",
                "com.lannonia.example.Missing: com.lannonia.example.Missing"), session.providerFailures());
        // Two scenarios come from the example provider and one from TestFixtures.
        assertEquals(3, session.scenarios().size());

        // Without the provider the indexed public view is built by reflection; the hidden one needs a factory.
        var reflective = index();
        // With no providers nothing is registered, so entries come from the index alone.
        reflective.providers = List.of();
        var entries = UiHarness.create(request("capture", null), reflective).entries();
        // The public view is reported as reflectively built, while the hidden one is listed but
        // marked unusable.
        assertEquals("main · public zero-arg", entries.getFirst().detail());
        assertEquals("main · factory required", entries.get(1).detail());
        assertFalse(entries.get(1).usable());

        var huds = request("interactive", null);
        huds.fixtureCategory = "hud";
        // HUDs come only from registrations, so with no providers the "hud" category is empty.
        assertTrue(UiHarness.create(huds, reflective).entries().isEmpty());
    }

    @Test
    void catalogFiltersMovesOpensAndEscapeStopsTheClient() throws Exception {
        var client = new Minecraft();
        var session = UiHarness.create(request("interactive", null), index());
        session.startInteractive(client);
        var catalog = session.catalog();
        assertSame(catalog, client.screen);
        // End jumps to the last entry, Down from the last wraps to the first, and Up from the
        // first wraps back to the last.
        press(client, GLFW.GLFW_KEY_END);
        assertEquals("managed-hud:Status HUD", catalog.selectedEntry().id());
        press(client, GLFW.GLFW_KEY_DOWN);
        assertEquals("immediate-hud:Clock HUD", catalog.selectedEntry().id());
        press(client, GLFW.GLFW_KEY_UP);
        assertEquals("managed-hud:Status HUD", catalog.selectedEntry().id());
        press(client, GLFW.GLFW_KEY_HOME);
        assertEquals("immediate-hud:Clock HUD", catalog.selectedEntry().id());

        "hiddenx".codePoints().forEach(codepoint -> catalog.charTyped(new CharacterEvent(codepoint)));
        // "hiddenx" matches nothing; Backspace drops the x, and "hidden" matches only HiddenView.
        assertTrue(catalog.filteredEntries().isEmpty());
        press(client, GLFW.GLFW_KEY_BACKSPACE);
        assertEquals(List.of("com.lannonia.example.HiddenView"),
                catalog.filteredEntries().stream().map(UiFixtureEntry::id).toList());
        // Enter on an unusable entry keeps the catalog open and makes the notice appear in the
        // bottom rows.
        assertFalse(showsNotice(catalog));
        press(client, GLFW.GLFW_KEY_ENTER);
        assertSame(catalog, client.screen);
        assertTrue(showsNotice(catalog));

        "\b".codePoints().forEach(codepoint -> catalog.charTyped(new CharacterEvent(codepoint)));
        // The typed "\b" does not change the filter, so six presses clear the six letters of
        // "hidden" and "sketch" then matches only the sketch pad.
        for (int index = 0; index < 6; index++) {
            press(client, GLFW.GLFW_KEY_BACKSPACE);
        }
        "sketch".codePoints().forEach(codepoint -> catalog.charTyped(new CharacterEvent(codepoint)));
        // Enter opens the only remaining match.
        press(client, GLFW.GLFW_KEY_ENTER);
        assertInstanceOf(SketchScreen.class, client.screen);
        // Escape in the fixture goes back to the catalog through SketchScreen.onClose, and Escape
        // in the catalog stops the client, so run must return within 5 seconds.
        press(client, GLFW.GLFW_KEY_ESCAPE);
        assertSame(catalog, client.screen);
        press(client, GLFW.GLFW_KEY_ESCAPE);
        assertTimeoutPreemptively(Duration.ofSeconds(5), client::run);
    }

    @Test
    void closingADirectlyOpenedFixtureStopsTheClient() throws Exception {
        var client = new Minecraft();
        // A selector that matches one fixture opens it without the catalog.
        UiHarness.create(request("interactive", "Sketch pad"), index()).startInteractive(client);
        assertInstanceOf(SketchScreen.class, client.screen);
        press(client, GLFW.GLFW_KEY_ESCAPE);
        // With no catalog to return to, the screen stays set, but the client's run loop must still
        // end.
        assertInstanceOf(SketchScreen.class, client.screen);
        assertTimeoutPreemptively(Duration.ofSeconds(5), client::run);
    }

    @Test
    void hudPreviewHandlesItsKeysAndClosesItsRuntimeOnRemoval() {
        var client = new Minecraft();
        List<String> events = new ArrayList<>();
        var layout = new ManagedHudLayout(List.of(new ManagedHudLayout.Element() {
            @Override public void tick() { events.add("tick"); }
            @Override public void render(GuiCanvas canvas, int width, int height, DeltaTracker delta) { }
        }));
        // The key handler accepts only R, whatever the runtime, and the unparsable background
        // string exercises the fallback checked below.
        var preview = new HudPreviewScreen(null, "hud", layout, "not a colour", false,
                (runtime, event) -> event.key() == GLFW.GLFW_KEY_R);
        // Sets a 100 × 60 size before the first frame and tick.
        preview.init(client, 100, 60);
        // An unparsable background falls back to the default colour, seen in a cell the checkerboard leaves out.
        assertEquals(0xFF07101D, frame(preview).getRGB(2, 30));
        // This tick reaches the element once, which is the single "tick" expected below.
        preview.tick();
        assertTrue(preview.keyPressed(new KeyEvent(GLFW.GLFW_KEY_R, 0, 0)));
        assertFalse(preview.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, 0)));
        // Closing the runtime on removal means later ticks no longer reach the element, R is no
        // longer handled, and managedRuntime throws.
        preview.removed();
        preview.tick();
        assertEquals(List.of("tick"), events);
        assertFalse(preview.keyPressed(new KeyEvent(GLFW.GLFW_KEY_R, 0, 0)));
        assertThrows(IllegalStateException.class, preview::managedRuntime);
        assertThrows(IllegalStateException.class,
                () -> UiTestContext.requireManagedHud(preview, preview, UiFixtureEntry.Type.IMMEDIATE_HUD));
    }

    @Test
    void scenarioBuilderValidatesItsSteps() {
        // A scenario must contain a checking step: an empty one and one with only mouseMove are
        // rejected, while one ending in assertPixel passes.
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().build());
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().mouseMove(1, 1).build());
        // The following calls are rejected at once: a NaN coordinate, button 8, empty text, a zero
        // frame step, negative animation time and a 161-character checkpoint name.
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().mouseMove(Double.NaN, 1));
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().click(1, 1, 8));
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().type(""));
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().advanceFrames(1, 0));
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().animationTime(-1));
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().checkpoint("x".repeat(161)));
        // Checkpoint names are trimmed before the duplicate check.
        assertThrows(IllegalArgumentException.class, () -> UiTestScenario.builder().checkpoint("a").checkpoint(" a"));
        // Videos must pair: stop without start, a second start, and a build with a video still
        // open all fail.
        assertThrows(IllegalStateException.class, () -> UiTestScenario.builder().stopVideo());
        assertThrows(IllegalStateException.class, () -> UiTestScenario.builder().startVideo("a").startVideo("b"));
        assertThrows(IllegalStateException.class,
                () -> UiTestScenario.builder().startVideo("a").assertThat("ok", context -> true).build());
        // A rejected startVideo leaves the builder unchanged, so no video is open, stopVideo still
        // throws and the builder stays usable.
        var builder = UiTestScenario.builder();
        assertThrows(IllegalArgumentException.class, () -> builder.startVideo("a", 0));
        assertThrows(IllegalStateException.class, builder::stopVideo);
        var scenario = builder.startVideo("a").stopVideo().assertPixel("p", 1, 1, RenderColor.argb(-1), 0)
                .timeoutSeconds(5).build();
        // Steps keep their order, and timeoutSeconds adds no step.
        assertEquals(List.of(UiTestScenario.Kind.VIDEO_START, UiTestScenario.Kind.VIDEO_STOP, UiTestScenario.Kind.PIXEL),
                scenario.steps().stream().map(UiTestScenario.Step::kind).toList());
    }

    @Test
    void scenarioTargetsMustBeOneUsableFixture() {
        var usable = UiFixtureEntry.screen("screen:A", "A", UiFixtureEntry.Type.GUI, SketchScreen::new);
        var twin = UiFixtureEntry.screen("screen:A", "A", UiFixtureEntry.Type.GUI, SketchScreen::new);
        var unusable = UiFixtureEntry.unavailable("screen:B", "B", "pkg", "detail", UiFixtureEntry.Type.GUI);
        var onA = new RenderLibUiFixtures.ScenarioFixture("on A", "screen:A", ASSERTING);
        var onB = new RenderLibUiFixtures.ScenarioFixture("on B", "screen:B", ASSERTING);
        // Null means valid, including when both lists are empty.
        assertNull(ScenarioController.invalidTarget(List.of(onA), List.of(usable, unusable)));
        assertNull(ScenarioController.invalidTarget(List.of(), List.of()));
        // A target that exists but is unusable gives an error that names the scenario.
        assertTrue(ScenarioController.invalidTarget(List.of(onA, onB), List.of(usable, unusable)).startsWith("Scenario 'on B'"));
        // Two entries that share an id make the target ambiguous, and the error ends with that id.
        assertTrue(ScenarioController.invalidTarget(List.of(onA), List.of(usable, twin)).endsWith("screen:A"));
    }
}
