/*
 * Checks the rules the UI sessions rely on, mostly by calling static helpers or small state
 * machines with hand-picked sizes and nanosecond times. These rules cover fixture selection by
 * filter, capture file names, category parsing, Alt+arrow navigation, viewport and capture
 * readiness, readback token expiry, the startup deadline, and scenario geometry and pixel
 * matching. The navigation test differs: it builds a real harness session from UiFixturesTest's
 * request and index. It then drives that session with client ticks.
 */
package com.lannonia.testkit;

import com.lannonia.api.gui.GuiEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The selection, naming, readiness and timing rules the sessions rest on. */
class UiRulesTest {
    /**
     * Unavailable entries are enough here, since selection, naming and category checks use only
     * the id, simple name and type.
     */
    private static UiFixtureEntry entry(String id, String simpleName, UiFixtureEntry.Type type) {
        return UiFixtureEntry.unavailable(id, simpleName, "pkg", "detail", type);
    }

    @Test
    void selectorTriesExactIdThenSimpleNameThenCloseMatches() {
        var first = entry("com.a.FooView", "FooView", UiFixtureEntry.Type.GUI);
        var second = entry("com.b.FooView", "FooView", UiFixtureEntry.Type.GUI);
        var bar = entry("screen:Bar", "Bar", UiFixtureEntry.Type.GUI);
        var entries = List.of(first, second, bar);

        // A blank filter keeps every entry, reports an empty filter, gives no notice and does not
        // open anything directly.
        var none = UiSelector.select(entries, " ");
        assertEquals(List.of(entries, "", false), List.of(none.matches(), none.filter(), none.openDirect()));
        assertNull(none.notice());
        // The filter is trimmed before the exact id match; a single exact id match is the case
        // that opens the fixture directly.
        var exact = UiSelector.select(entries, " screen:Bar ");
        assertEquals(List.of(List.of(bar), true), List.of(exact.matches(), exact.openDirect()));
        assertNull(exact.notice());
        // Two entries share this simple name, so both match, a notice is given and neither opens
        // directly.
        var several = UiSelector.select(entries, "FooView");
        assertEquals(List.of(List.of(first, second), false), List.of(several.matches(), several.openDirect()));
        assertTrue(several.notice().startsWith("Multiple fixtures named 'FooView'"));
        // Neither the id nor the simple name matches exactly, yet both FooView entries are
        // returned even with another package and lower case, together with a notice.
        var close = UiSelector.select(entries, "com.c.fooview");
        assertEquals(List.of(first, second), close.matches());
        assertEquals("No exact fixture named 'com.c.fooview'.", close.notice());
        // When not even a close match exists, the whole list comes back.
        assertEquals(entries, UiSelector.select(entries, "nothing").matches());
    }

    @Test
    void captureFileNamesJoinACutSlugAndTheIdHash() {
        // Space and slash each become an underscore in the slug, and 64 lower-case hex digits of
        // the id's hash follow it.
        assertTrue(UiCapturePlan.filename("a b/c").matches("capture-a_b_c-[0-9a-f]{64}\\.png"));
        // "a b" and "a/b" give the same slug, so only the hash of the full id keeps the two file
        // names apart.
        assertNotEquals(UiCapturePlan.filename("a b"), UiCapturePlan.filename("a/b"));
        // A 60-character id is cut to a 48-character slug.
        assertTrue(UiCapturePlan.filename("x".repeat(60)).startsWith("capture-" + "x".repeat(48) + "-"));
        var plan = UiCapturePlan.describe(List.of(entry("screen:Bar", "Bar", UiFixtureEntry.Type.GUI)));
        // A plan row holds the id, its capture file name and false, compared in the map's value
        // order.
        assertEquals(List.of("screen:Bar", UiCapturePlan.filename("screen:Bar"), false),
                List.copyOf(plan.getFirst().values()));
    }

    @Test
    void categoriesParseLooselyAndFilterByType() {
        // parse trims and ignores case, while null and an unknown word such as "huds" both fall
        // back to ALL.
        assertEquals(List.of(UiFixtureCategory.ALL, UiFixtureCategory.HUD, UiFixtureCategory.GUI, UiFixtureCategory.ALL),
                List.of(UiFixtureCategory.parse(null), UiFixtureCategory.parse(" hud "),
                        UiFixtureCategory.parse("Gui"), UiFixtureCategory.parse("huds")));
        var gui = entry("a", "a", UiFixtureEntry.Type.GUI);
        var managed = entry("b", "b", UiFixtureEntry.Type.MANAGED_HUD);
        var immediate = entry("c", "c", UiFixtureEntry.Type.IMMEDIATE_HUD);
        // HUD accepts both managed and immediate HUD entries; GUI accepts only GUI entries.
        assertEquals(List.of(false, true, true, true, false),
                List.of(UiFixtureCategory.HUD.accepts(gui), UiFixtureCategory.HUD.accepts(managed),
                        UiFixtureCategory.HUD.accepts(immediate), UiFixtureCategory.GUI.accepts(gui),
                        UiFixtureCategory.GUI.accepts(managed)));
    }

    @Test
    void onlyAltAloneWithLeftOrRightNavigatesOutsideDirectSessions() throws Exception {
        int alt = GLFW.GLFW_MOD_ALT;
        // Only Left or Right with Alt alone gives -1 or 1. Another modifier alongside Alt, no Alt,
        // another key, or true as the third argument all give 0.
        assertEquals(-1, UiNavigationPolicy.direction(GLFW.GLFW_KEY_LEFT, alt, false));
        assertEquals(1, UiNavigationPolicy.direction(GLFW.GLFW_KEY_RIGHT, alt, false));
        assertEquals(0, UiNavigationPolicy.direction(GLFW.GLFW_KEY_LEFT, alt | GLFW.GLFW_MOD_SHIFT, false));
        assertEquals(0, UiNavigationPolicy.direction(GLFW.GLFW_KEY_LEFT, 0, false));
        assertEquals(0, UiNavigationPolicy.direction(GLFW.GLFW_KEY_DOWN, alt, false));
        assertEquals(0, UiNavigationPolicy.direction(GLFW.GLFW_KEY_RIGHT, alt, true));

        // In the example's catalog, from CounterView [filled]: the two unusable entries are skipped, and both ends wrap.
        var client = new Minecraft();
        var session = UiHarness.create(UiFixturesTest.request("interactive", null), UiFixturesTest.index());
        session.startInteractive(client);
        // Sets the active entry before navigating, so the first Alt+Right starts from a known
        // place in the filtered catalog.
        UiHarness.activeEntry(session.catalog().filteredEntries().get(2));
        List<String> opened = new ArrayList<>();
        for (int key : new int[]{GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT}) {
            // Each Alt+arrow must be consumed, and the new entry is read only after a client tick,
            // when the switch has taken effect.
            assertTrue(UiHarnessAccess.handleManagedViewNavigation(key, alt));
            client.runTick(false);
            opened.add(UiHarness.activeEntry().id());
        }
        // The final Left returns to the entry before Clock HUD, so both directions walk the same
        // order of usable entries.
        assertEquals(List.of("screen:Sketch pad", "managed-hud:Status HUD", "immediate-hud:Clock HUD",
                "managed-hud:Status HUD"), opened);
    }

    @Test
    void viewportIsReadyAfterTwoMatchingFramesInARow() {
        // Target 1280x720 at scale 2. Scale 2 is a first match; 3 breaks the run; 2 starts it
        // again; the next 2 is the second in a row, so it is ready.
        var viewport = new UiViewportReadiness(1280, 720, 2);
        assertFalse(viewport.afterRenderedFrame(1280, 720, 2));
        assertFalse(viewport.afterRenderedFrame(1280, 720, 3));
        assertFalse(viewport.afterRenderedFrame(1280, 720, 2));
        assertTrue(viewport.afterRenderedFrame(1280, 720, 2));
        // Scale 0 accepts any scale, but two frames in a row must still agree. The sequence is
        // 1.5, then 0, then 3: none of these pairs matches. Only the repeated 3 reports ready.
        var anyScale = new UiViewportReadiness(1280, 720, 0);
        assertFalse(anyScale.afterRenderedFrame(1280, 720, 1.5));
        assertFalse(anyScale.afterRenderedFrame(1280, 720, 0));
        assertFalse(anyScale.afterRenderedFrame(1280, 720, 3));
        assertTrue(anyScale.afterRenderedFrame(1280, 720, 3));
    }

    @Test
    void captureWaitsForSettleFramesThenForAssets() {
        var settling = new CaptureReadiness(2, 0);
        // The first argument is a time in nanoseconds; the others are pending and failed asset
        // counts. With two settle frames, the first rendered frame is still settling and the
        // second is ready.
        assertEquals(CaptureReadiness.Status.SETTLING, settling.afterRenderedFrame(1, 0, 0));
        assertEquals(CaptureReadiness.Status.READY, settling.afterRenderedFrame(2, 0, 0));
        var assets = new CaptureReadiness(0, 0);
        // With no settle frames, a pending asset gives ASSETS_PENDING. A failed one gives
        // ASSET_FAILED even while another is pending. A pending asset at ASSET_TIMEOUT_NANOS gives
        // ASSET_TIMEOUT, and renderedFrames counts all three calls.
        assertEquals(CaptureReadiness.Status.ASSETS_PENDING, assets.afterRenderedFrame(1, 1, 0));
        assertEquals(CaptureReadiness.Status.ASSET_FAILED, assets.afterRenderedFrame(2, 1, 1));
        assertEquals(CaptureReadiness.Status.ASSET_TIMEOUT,
                assets.afterRenderedFrame(CaptureReadiness.ASSET_TIMEOUT_NANOS, 1, 0));
        assertEquals(3, assets.renderedFrames());
    }

    @Test
    void readbackTokensRetireOnCancelAndOnExpiry() {
        // The limit must be 1 to 300. With 1, a token begun at 0 is still live at 999_999_999 ns
        // and expires at exactly 1_000_000_000 ns.
        assertThrows(IllegalArgumentException.class, () -> new UiCaptureReadback(0));
        assertThrows(IllegalArgumentException.class, () -> new UiCaptureReadback(301));
        var readback = new UiCaptureReadback(1);
        long first = readback.begin(0);
        assertTrue(readback.current(first));
        assertFalse(readback.expire(999_999_999L));
        assertTrue(readback.expire(1_000_000_000L));
        assertFalse(readback.current(first));
        // expire reports true once; with the token already retired, a later call returns false.
        assertFalse(readback.expire(5_000_000_000L));
        long second = readback.begin(0);
        // Each begin issues a fresh token, so an expired one is never taken for the current one.
        assertNotEquals(first, second);
        // cancel retires the current token at once, without waiting for expiry.
        readback.cancel();
        assertFalse(readback.current(second));
    }

    @Test
    void startupDeadlineExpiresWhenItsBudgetIsSpent() {
        // The budget must be 1 to 3600. A budget of 3600 is 3_600_000_000_000 ns from the start
        // time of 100: one nanosecond short is not expired, and the exact sum is.
        assertThrows(IllegalArgumentException.class, () -> new UiSessionDeadline(0, 0));
        assertThrows(IllegalArgumentException.class, () -> new UiSessionDeadline(0, 3_601));
        var deadline = new UiSessionDeadline(100, 3_600);
        assertFalse(deadline.expired(100 + 3_600_000_000_000L - 1));
        assertTrue(deadline.expired(100 + 3_600_000_000_000L));
    }

    @Test
    void guiPointsPassThroughDesignPointsNeedTheCurrentEnvironmentAndPixelsMatchPerChannel() {
        // GUI coordinates come back unchanged and need no environment.
        assertArrayEquals(new double[]{5, 6}, UiScenarioGeometry.gui(5, 6, UiTestScenario.Coordinates.GUI, 640, 360, null));
        var environment = new GuiEnvironment(640, 360, 640, 360, 1, 640, 360, GuiEnvironment.CanvasPolicy.FIT,
                1920, 1080, 1 / 3.0, 0, 0);
        // DESIGN coordinates need an environment whose GUI size matches the current one. A width
        // of 641 against 640, or a null environment, throws.
        assertThrows(IllegalStateException.class,
                () -> UiScenarioGeometry.gui(1, 1, UiTestScenario.Coordinates.DESIGN, 641, 360, environment));
        assertThrows(IllegalStateException.class,
                () -> UiScenarioGeometry.gui(1, 1, UiTestScenario.Coordinates.DESIGN, 640, 360, null));
        // Every channel, alpha included, may differ by at most the tolerance. The biggest
        // difference here is blue at 0x33 against 0x30, which is 3: tolerance 3 passes and 2
        // fails.
        assertTrue(UiScenarioGeometry.matches(0xFF102030, 0xFE112233, 3));
        assertFalse(UiScenarioGeometry.matches(0xFF102030, 0xFE112233, 2));
        // Alpha differs by 255, one past the tolerance of 254.
        assertFalse(UiScenarioGeometry.matches(0x00102030, 0xFF102030, 254));
        // Slash and space become underscores, while ".." and the empty name both fall back to
        // "checkpoint".
        assertEquals(List.of("a_b_c", "checkpoint", "checkpoint"), List.of(UiScenarioGeometry.filename("a/b c"),
                UiScenarioGeometry.filename(".."), UiScenarioGeometry.filename("")));
    }
}
