/*
 * End-to-end tests that start the client through HostRun and check the JSON reports, PNGs and
 * videos it writes. The default capture run and the full scenario run are each started once, on
 * first use, and shared by the tests that only read their reports. Tests that need their own
 * request run in the per-test @TempDir folder. Report arrays are read as lists of objects and
 * looked up by their "id" member.
 */
package com.lannonia.testkit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job: the host started as the README does, on the example fixtures. */
class UiJobsTest {
    /**
     * Cached results of the shared runs; the synchronized getters make sure each run starts only
     * once.
     */
    private static HostRun capture;
    private static HostRun scenario;

    @TempDir
    Path folder;

    private static synchronized HostRun capture() throws Exception {
        if (capture == null) {
            // Kept under target rather than the per-test @TempDir, which is deleted after each
            // test, because later tests read these files. "de_de" overrides the default "en_us" so
            // the locale check can see it.
            capture = HostRun.run(Files.createTempDirectory(Path.of("target"), "capture"), Map.of("mode", "capture", "locale", "de_de"));
        }
        return capture;
    }

    private static synchronized HostRun scenario() throws Exception {
        if (scenario == null) {
            // Adds TestFixtures, so this run also plans the always-failing scenario next to the
            // two example ones.
            scenario = HostRun.run(Files.createTempDirectory(Path.of("target"), "scenario"), Map.of("mode", "scenario",
                    "providers", List.of(TestFixtures.class.getName())));
        }
        return scenario;
    }

    private static List<JsonObject> objects(JsonObject report, String member) {
        return StreamSupport.stream(report.getAsJsonArray(member).spliterator(), false)
                .map(JsonElement::getAsJsonObject).toList();
    }

    private static JsonObject byId(JsonObject report, String member, String id) {
        // Takes the first object with a matching id; orElseThrow fails the test when none has it.
        return objects(report, member).stream().filter(value -> value.get("id").getAsString().equals(id))
                .findFirst().orElseThrow();
    }

    /** Whether the example index's fixture can be opened: all but the non-public view and the unregistered screen. */
    private static boolean usable(String id) {
        return !id.equals("screen:Retired panel") && !id.equals("com.lannonia.example.HiddenView");
    }

    private static int pixel(JsonObject capture, int x, int y) throws Exception {
        // Reads the PNG named by the capture's "file" member; getRGB returns ARGB.
        return ImageIO.read(Path.of(capture.get("file").getAsString()).toFile()).getRGB(x, y);
    }

    @Test
    void withoutRequestTheGameReachesTheTitleScreen() throws Exception {
        // Without a request the game must reach the title screen and log nothing that mentions
        // RenderLibUiTest.
        HostRun run = HostRun.runUntil(folder, null, "Screen: Title screen");
        assertTrue(run.log().contains("Screen: Title screen"), run.log());
        assertFalse(run.log().contains("RenderLibUiTest"), run.log());
    }

    @Test
    void startupSkipsTheTitleScreenAndAppliesViewportScaleAndLocale() throws Exception {
        HostRun run = capture();
        // With a request the title screen is skipped.
        assertFalse(run.log().contains("Screen: Title screen"), run.log());
        for (JsonObject entry : objects(run.report("capture-report.json"), "captures")) {
            String id = entry.get("id").getAsString();
            if (usable(id)) {
                assertTrue(entry.get("success").getAsBoolean(), id);
                JsonObject environment = entry.getAsJsonObject("actualEnvironment");
                assertEquals("de_de", environment.get("locale").getAsString());
                assertEquals(1280, environment.get("viewportWidth").getAsInt());
                assertEquals(720, environment.get("viewportHeight").getAsInt());
                // Both CounterView entries report a GUI scale of 1.0, while every other usable
                // fixture keeps the requested 2.
                assertEquals(id.startsWith("com.lannonia.example.CounterView") ? 1.0 : 2.0,
                        environment.get("guiScale").getAsDouble());
            }
        }
    }

    @Test
    void startupFailuresLeaveAReportWithTheirPhase() throws Exception {
        // The folder must exist before the run, because log.txt is created inside it.
        Files.createDirectories(folder.resolve("missing"));
        JsonObject missing = HostRun.run(folder.resolve("missing"), Map.of("mode", "capture",
                "indexFile", folder.resolve("absent.json").toString())).report("capture-report.json");
        assertFalse(missing.get("completed").getAsBoolean());
        // An index file that does not exist fails in the "initialize" phase, yet a report is still
        // written.
        assertEquals("initialize", missing.get("phase").getAsString());

        // A zero width keeps the window's own, which never matches the request.
        Files.createDirectories(folder.resolve("timeout"));
        // Given one second to settle, the mismatched viewport fails the run in the
        // "viewport-or-locale" phase.
        JsonObject timeout = HostRun.run(folder.resolve("timeout"), Map.of("mode", "scenario",
                "viewportWidth", 0, "startupTimeoutSeconds", 1)).report("scenario-report.json");
        assertFalse(timeout.get("completed").getAsBoolean());
        assertEquals("viewport-or-locale", timeout.get("phase").getAsString());
    }

    @Test
    void discoveryListsEveryKindOfFixture() throws Exception {
        Map<String, Boolean> plan = new TreeMap<>();
        // Maps each planned id to its usable flag, so the whole plan is compared at once, whatever
        // its order.
        objects(capture().report("capture-report.json"), "plan")
                .forEach(entry -> plan.put(entry.get("id").getAsString(), entry.get("usable").getAsBoolean()));
        assertEquals(Map.of("com.lannonia.example.CounterView", true,
                "com.lannonia.example.CounterView#filled", true,
                "com.lannonia.example.HiddenView", false,
                "immediate-hud:Clock HUD", true,
                "managed-hud:Status HUD", true,
                "screen:Retired panel", false,
                "screen:Sketch pad", true), plan);
    }

    @Test
    void interactiveModeShowsTheCatalog() throws Exception {
        // The client is killed once the catalog screen's title appears in the log.
        HostRun run = HostRun.runUntil(folder, Map.of("mode", "interactive"), "Screen: RenderLib UI test client");
        assertTrue(run.log().contains("Screen: RenderLib UI test client"), run.log());
    }

    @Test
    void aSelectorMatchingOneFixtureOpensItDirectly() throws Exception {
        // "Sketch pad" matches one fixture, so it opens directly and the catalog's title never
        // appears.
        HostRun run = HostRun.runUntil(folder, Map.of("mode", "interactive", "classSelector", "Sketch pad"),
                "Screen: Sketch pad");
        assertTrue(run.log().contains("Screen: Sketch pad"), run.log());
        assertFalse(run.log().contains("Screen: RenderLib UI test client"), run.log());
    }

    @Test
    void altArrowsMoveBetweenManagedViewsAndEscapeReturnsToTheCatalog() throws Exception {
        // "Counter" matches both CounterView entries, which gives the Alt+arrow walk two managed
        // views to move between.
        JsonObject report = HostRun.run(folder, Map.of("mode", "smoke", "classSelector", "Counter"))
                .report("interactive-smoke-report.json");
        assertTrue(report.get("completed").getAsBoolean(), report.toString());
    }

    @Test
    void captureWritesOnePngPerUsableFixtureAndReportsTheRest() throws Exception {
        JsonObject report = capture().report("capture-report.json");
        assertTrue(report.get("completed").getAsBoolean());
        for (JsonObject entry : objects(report, "captures")) {
            String id = entry.get("id").getAsString();
            // Unusable fixtures are reported with success false, and only usable ones are checked
            // for a file.
            assertEquals(usable(id), entry.get("success").getAsBoolean(), id);
            if (usable(id)) {
                // The file name must be the one UiCapturePlan.filename derives from the id.
                assertEquals(UiCapturePlan.filename(id), Path.of(entry.get("file").getAsString()).getFileName().toString());
            }
        }
        // Reads a pixel that must show the counter's fill in the plain CounterView capture.
        assertEquals(0xFF2E7D32, pixel(byId(report, "captures", "com.lannonia.example.CounterView"), 466, 280));

        Files.createDirectories(folder.resolve("crop"));
        JsonObject cropped = HostRun.run(folder.resolve("crop"), Map.of("mode", "capture",
                "classSelector", "CounterView", "cropInsets", List.of(10, 20, 30, 40))).report("capture-report.json");
        BufferedImage image = ImageIO.read(Path.of(objects(cropped, "captures").getFirst().get("file").getAsString()).toFile());
        assertEquals(List.of(1, 1240, 660), List.of(objects(cropped, "captures").size(), image.getWidth(), image.getHeight()));

        Files.createDirectories(folder.resolve("ambiguous"));
        JsonObject ambiguous = HostRun.run(folder.resolve("ambiguous"), Map.of("mode", "capture",
                "classSelector", "Counter")).report("capture-report.json");
        assertFalse(ambiguous.get("completed").getAsBoolean());
        assertTrue(ambiguous.get("error").getAsString().startsWith("Ambiguous simple class name"));

        Files.createDirectories(folder.resolve("blank"));
        // A blank selector counts as none, so it captures as many fixtures as the default run.
        JsonObject blank = HostRun.run(folder.resolve("blank"), Map.of("mode", "capture", "classSelector", " "))
                .report("capture-report.json");
        assertEquals(List.of(true, objects(report, "captures").size()),
                List.of(blank.get("completed").getAsBoolean(), objects(blank, "captures").size()));
    }

    @Test
    void hudPreviewDrawsBackgroundCheckerboardAndTheTickedHud() throws Exception {
        JsonObject report = capture().report("capture-report.json");
        // Pixel values from the HUD previews' backdrop and from the status HUD's bar.
        assertEquals(0xFF0B1828, pixel(byId(report, "captures", "immediate-hud:Clock HUD"), 2, 2));
        assertEquals(0xFF42A5F5, pixel(byId(report, "captures", "managed-hud:Status HUD"), 44, 670));

        JsonObject transparent = HostRun.run(folder, Map.of("mode", "capture", "classSelector", "Clock HUD",
                "transparentHud", true)).report("capture-report.json");
        assertEquals(0xFF000000, pixel(objects(transparent, "captures").getFirst(), 2, 2));
    }

    @Test
    void smokeWalkWritesItsReportPerCategory() throws Exception {
        // The fixed order of actions that each smoke walk must report.
        List<String> actions = List.of("down", "home", "end", "enter", "alt-left", "escape-to-catalog", "escape-exit");
        for (String category : List.of("all", "hud")) {
            Path run = Files.createDirectories(folder.resolve(category));
            JsonObject report = HostRun.run(run, Map.of("mode", "smoke", "fixtureCategory", category))
                    .report(category.equals("hud") ? "hud-interactive-smoke-report.json" : "interactive-smoke-report.json");
            assertTrue(report.get("completed").getAsBoolean(), report.toString());
            assertEquals(actions, StreamSupport.stream(report.getAsJsonArray("actions").spliterator(), false)
                    .map(JsonElement::getAsString).toList());
        }
        Path empty = Files.createDirectories(folder.resolve("empty"));
        // An index of "{}" lists no fixtures, so the smoke walk cannot complete.
        Files.writeString(empty.resolve("index.json"), "{}");
        JsonObject report = HostRun.run(empty, Map.of("mode", "smoke", "indexFile", empty.resolve("index.json").toString()))
                .report("interactive-smoke-report.json");
        assertFalse(report.get("completed").getAsBoolean());
    }

    @Test
    void scenariosRunTheirStepsAssertionsAndCheckpoints() throws Exception {
        JsonObject report = scenario().report("scenario-report.json");
        // The run as a whole fails because of "Always fails", while its three planned scenarios
        // still run.
        assertFalse(report.get("completed").getAsBoolean());
        assertEquals(3, report.getAsJsonArray("plan").size());
        JsonObject design = byId(report, "scenarios", "Counter clicks");
        JsonObject gui = byId(report, "scenarios", "Sketch pad input");
        assertTrue(design.get("success").getAsBoolean(), design.toString());
        // The GUI scenario's first assertion checks that its frame was drawn at the scenario's pointer.
        assertTrue(gui.get("success").getAsBoolean(), gui.toString());
        assertEquals("DESIGN", design.getAsJsonObject("actualEnvironment").get("coordinates").getAsString());
        assertEquals("GUI", gui.getAsJsonObject("actualEnvironment").get("coordinates").getAsString());
        // Every planned step of the GUI scenario must appear in its report.
        assertEquals(byId(report, "plan", "Sketch pad input").get("expectedStepCount").getAsInt(),
                gui.getAsJsonArray("steps").size());
        assertTrue(objects(design, "assertions").stream().allMatch(value -> value.get("success").getAsBoolean()));
        // The two assertThat steps and the assertPixel step.
        assertEquals(3, design.getAsJsonArray("assertions").size());
        assertTrue(Files.isRegularFile(Path.of(objects(design, "checkpoints").getFirst().get("file").getAsString())));
        JsonObject failing = byId(report, "scenarios", "Always fails");
        // A failed assertion is reported as "Assertion failed: " followed by its description.
        assertEquals("Assertion failed: never true", failing.get("error").getAsString());

        JsonObject selected = HostRun.run(folder, Map.of("mode", "scenario", "scenarioSelector", "Sketch pad input"))
                .report("scenario-report.json");
        assertTrue(selected.get("completed").getAsBoolean());
        assertEquals(1, selected.getAsJsonArray("plan").size());
    }

    @Test
    void scenarioVideosEncodeAnH264Mp4OrKeepTheirFrames() throws Exception {
        JsonObject video = objects(byId(scenario().report("scenario-report.json"), "scenarios", "Counter clicks"), "videos")
                .getFirst();
        assertTrue(video.get("success").getAsBoolean(), video.toString());
        assertEquals("avc1", video.get("codec").getAsString());
        // The frame count read back from the video file must agree with the report.
        assertEquals(3, video.get("frameCount").getAsInt());
        assertEquals(3, UiVideoContainer.inspect(Path.of(video.get("video").getAsString())).frameCount());
        assertTrue(Files.isRegularFile(Path.of(video.get("manifest").getAsString())));

        // ffmpegExecutable points to a file that does not exist, so encoding fails and the video's
        // three frames stay in its frames directory.
        JsonObject failed = objects(byId(HostRun.run(folder, Map.of("mode", "scenario", "scenarioSelector", "Counter clicks",
                        "ffmpegExecutable", folder.resolve("no-ffmpeg").toString())).report("scenario-report.json"),
                "scenarios", "Counter clicks"), "videos").getFirst();
        assertFalse(failed.get("success").getAsBoolean());
        try (var frames = Files.list(Path.of(failed.get("framesDirectory").getAsString()))) {
            assertEquals(3, frames.count());
        }
    }
}
