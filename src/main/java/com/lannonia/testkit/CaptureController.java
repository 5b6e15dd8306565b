/*
 * Runs a batch screenshot pass over UI fixtures. start checks the plan, then each client tick
 * opens the next fixture. After each rendered frame, a CaptureReadiness decides whether enough
 * frames have settled and first asset publications are done before a screenshot is requested. The
 * screenshot callback is posted back to the client thread, where save crops and writes the image,
 * appends a result map and advances through next. The flags opened, waitingForImage and
 * captureInFlight, together with the readback token, keep one fixture open and one readback
 * pending at a time. When the index passes the last entry, or setup fails, finish writes
 * capture-report.json and stops the client.
 */
package com.lannonia.testkit;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.api.gui.GuiAssetManager;
import com.lannonia.api.gui.GuiEffectBackend;
import com.lannonia.api.gui.GuiRenderExecutionStats;
import com.lannonia.api.gui.GuiTextEngine;
import com.lannonia.testkit.mixin.MinecraftOverlayAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

final class CaptureController {
    private final UiTestModels.Request request;
    private final UiHarness.Session session;
    private final List<UiFixtureEntry> entries;

    /**
     * One map per attempted fixture, in attempt order; finish serializes the whole list as the
     * report's captures.
     */
    private final List<Map<String, Object>> results = new ArrayList<>();
    /**
     * Position in entries of the fixture being handled; next advances it after a capture attempt,
     * and tick advances it directly when a fixture cannot be opened.
     */
    private int index;
    private CaptureReadiness readiness;
    /**
     * True from a successful entry.open until next; while set, tick opens nothing and afterRender
     * counts frames for readiness.
     */
    private boolean opened;
    /**
     * Set while a screenshot is pending so tick neither opens another fixture nor finishes the
     * run.
     */
    private boolean waitingForImage;

    /**
     * Keeps afterRender from starting a second screenshot and lets tick check the readback
     * timeout.
     */
    private boolean captureInFlight;
    private boolean finished;
    private final UiCaptureReadback readback;
    /**
     * These diagnostics are reset in tick before each fixture opens, so a record carries only
     * values gathered for that fixture.
     */
    private GuiRenderExecutionStats captureEffects = GuiRenderExecutionStats.EMPTY;
    private Object captureTextStats;
    private Map<String, Object> captureEnvironment = Map.of();
    private Map<String, Object> captureReadiness = Map.of();

    CaptureController(UiTestModels.Request request, UiHarness.Session session) {
        this.request = request;
        this.session = session;
        readback = new UiCaptureReadback(request.readbackTimeoutSeconds);
        // With no class selector every session entry is planned; otherwise only the selection's
        // matches are.
        entries = request.classSelector == null || request.classSelector.isBlank()
                ? session.entries()
                : session.selection().matches();
    }

    void start(Minecraft minecraft) {
        // The catalog is shown first, so a fatal plan error still leaves a screen up until the
        // client stops.
        minecraft.setScreen(session.catalog());
        if (!session.providerFailures().isEmpty()) {
            failAndStop(minecraft, "Fixture providers failed: " + session.providerFailures());
            return;
        }
        // Each capture is named and reported by its fixture id, so a repeated id is rejected
        // before anything is opened.
        if (entries.stream().map(UiFixtureEntry::id).distinct().count() != entries.size()) {
            failAndStop(minecraft, "Capture plan contains duplicate fixture IDs.");
            return;
        }
        // A selector without a dot is read as a simple class name, and more than one match leaves
        // no single fixture to capture.
        if (request.classSelector != null && !request.classSelector.isBlank()
                && !request.classSelector.contains(".")
                && session.selection().matches().size() > 1) {
            failAndStop(minecraft, "Ambiguous simple class name '" + request.classSelector + "': "
                    + session.selection().matches().stream().map(UiFixtureEntry::id).toList());
            return;
        }
        // No return is needed here because nothing follows; tick also returns early on an empty
        // plan.
        if (entries.isEmpty()) {
            failAndStop(minecraft, "No RenderLib fixtures matched the request.");
        }
    }

    void tick(Minecraft minecraft) {
        if (finished || entries.isEmpty()) {
            return;
        }
        // The timeout check comes before the waitingForImage guard, so a screenshot callback that
        // never arrives is recorded as a failure and the run moves on instead of stalling.
        if (captureInFlight && readback.expire(System.nanoTime())) {
            waitingForImage = false;
            captureInFlight = false;
            record(entries.get(index), false,
                    "Timed out waiting for screenshot readback.", null);
            next(minecraft);
        }
        // Nothing new opens and the run does not finish while a screenshot is pending or a loading
        // overlay is shown.
        if (waitingForImage || ((MinecraftOverlayAccessor) minecraft).renderlibUiTest$getOverlay() != null) {
            return;
        }
        if (index >= entries.size()) {
            finish(minecraft, true, null);
            return;
        }

        UiFixtureEntry entry = entries.get(index);
        // An opened fixture is left to afterRender, which decides when it is ready and calls next.
        if (opened) {
            return;
        }

        captureEffects = GuiRenderExecutionStats.EMPTY;
        captureTextStats = null;
        captureEnvironment = Map.of();
        captureReadiness = Map.of();
        // Unusable entries are recorded and skipped without calling next, so the catalog stays up
        // and the following tick handles the next entry.
        if (!entry.usable()) {
            record(entry, false, "Fixture is unavailable: " + entry.detail(), null);
            index++;
            return;
        }
        UiHarness.activeEntry(entry);
        try {
            GuiAssetManager.clear();
            entry.open(minecraft, session.catalog());
            opened = true;
            // The readiness clock starts when the fixture opens, so the 30-second asset timeout is
            // measured from here.
            readiness = new CaptureReadiness(request.settleFrames, System.nanoTime());
        } catch (RuntimeException error) {
            record(entry, false, error.getMessage(), null);
            index++;
        }
    }

    /**
     * Each call that passes the guards counts one rendered frame toward readiness for the open
     * fixture.
     */
    void afterRender(Minecraft minecraft) {
        if (finished || !opened || captureInFlight || index >= entries.size()
                || ((MinecraftOverlayAccessor) minecraft).renderlibUiTest$getOverlay() != null) {
            return;
        }
        UiFixtureEntry entry = entries.get(index);
        int pendingAssets = GuiAssetManager.pendingFirstPublications();
        int failedAssets = GuiAssetManager.failedFirstPublications();
        CaptureReadiness.Status status = readiness.afterRenderedFrame(
                System.nanoTime(), pendingAssets, failedAssets);
        // Overwritten every frame, so a record holds the numbers from the last frame checked.
        captureReadiness = Map.of("renderedFrames", readiness.renderedFrames(),
                "pendingFirstPublications", pendingAssets,
                "failedFirstPublications", failedAssets);
        if (status == CaptureReadiness.Status.ASSET_FAILED
                || status == CaptureReadiness.Status.ASSET_TIMEOUT) {
            // The 30 seconds in the message matches CaptureReadiness.ASSET_TIMEOUT_NANOS.
            record(entry, false, status == CaptureReadiness.Status.ASSET_FAILED
                            ? "Initial GUI asset publication failed for " + failedAssets + " cached assets."
                            : "Timed out after 30 seconds waiting for "
                            + pendingAssets + " initial GUI asset publications.",
                    null);
            next(minecraft);
            return;
        }
        if (status != CaptureReadiness.Status.READY) {
            return;
        }

        // Both flags are set before the readback starts, so later frames and ticks cannot begin a
        // second capture for this fixture.
        waitingForImage = true;
        captureInFlight = true;
        // The token marks this readback; save ignores any image whose token is no longer current.
        long token = readback.begin(System.nanoTime());
        Path output = Path.of(request.captureDirectory).resolve(UiCapturePlan.filename(entry.id()));
        try {
            Files.createDirectories(output.getParent());
            // Stats and environment are taken at the moment of the screenshot request, so the
            // record matches the captured frame.
            captureEffects = GuiEffectBackend.executionStats();
            captureTextStats = GuiTextEngine.stats();
            captureEnvironment = UiCaptureEnvironment.snapshot(minecraft, request);
            // The image callback is handed to minecraft.execute, so save and the state changes it
            // makes run on the client thread.
            Screenshot.takeScreenshot(minecraft.getMainRenderTarget(), image ->
                    minecraft.execute(() -> save(minecraft, entry, output, image, token)));
        } catch (Exception error) {
            readback.cancel();
            waitingForImage = false;
            captureInFlight = false;
            record(entry, false, error.getMessage(), null);
            next(minecraft);
        }
    }

    private void save(Minecraft minecraft, UiFixtureEntry entry, Path output, NativeImage image, long token) {
        // The try-with-resources closes the native image on every path, including the stale-token
        // return.
        try (image) {
            // A stale readback leaves the state of the current capture untouched.
            if (finished || !readback.current(token)) {
                return;
            }
            writeCropped(image, output);
            record(entry, true, null, output);
        } catch (Exception error) {
            record(entry, false, error.getMessage(), null);
        }
        // Cleanup runs after both a successful write and a failed one, but not after a stale
        // return, which must not disturb the current capture.
        readback.cancel();
        waitingForImage = false;
        captureInFlight = false;
        next(minecraft);
    }

    /**
     * Insets are read in left, top, right, bottom order, and missing or negative values count as
     * 0; for example, a 1920x1080 image with [10, 20, 10, 0] becomes 1900x1060, copied from (10,
     * 20).
     */
    private void writeCropped(NativeImage image, Path output) throws Exception {
        List<Integer> insets = request.cropInsets == null ? List.of() : request.cropInsets;
        int left = insets.size() > 0 ? Math.max(0, insets.get(0)) : 0;
        int top = insets.size() > 1 ? Math.max(0, insets.get(1)) : 0;
        int right = insets.size() > 2 ? Math.max(0, insets.get(2)) : 0;
        int bottom = insets.size() > 3 ? Math.max(0, insets.get(3)) : 0;
        int width = image.getWidth() - left - right;
        int height = image.getHeight() - top - bottom;
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Capture crop removes the entire image");
        }
        // With no insets, the original image is written without a copy.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            image.writeToFile(output);
            return;
        }

        try (NativeImage cropped = new NativeImage(width, height, false)) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    cropped.setPixel(x, y, image.getPixel(left + x, top + y));
                }
            }
            cropped.writeToFile(output);
        }
    }

    /**
     * Showing the catalog replaces the fixture screen, and clearing opened lets the next tick open
     * the following entry.
     */
    private void next(Minecraft minecraft) {
        index++;
        opened = false;
        readiness = null;
        minecraft.setScreen(session.catalog());
    }

    private void record(UiFixtureEntry entry, boolean success, String error, Path output) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", entry.id());
        value.put("type", entry.type().name());
        value.put("success", success);
        value.put("file", output == null ? null : output.toAbsolutePath().toString());
        value.put("error", error);
        value.put("guiExecution", captureEffects);
        value.put("textStats", captureTextStats);
        value.put("actualEnvironment", captureEnvironment);
        value.put("captureReadiness", captureReadiness);
        results.add(value);
    }

    private void failAndStop(Minecraft minecraft, String error) {
        finish(minecraft, false, error);
    }

    /**
     * The finished guard makes repeated calls no-ops, and stop runs even when writing the report
     * fails.
     */
    private void finish(Minecraft minecraft, boolean completed, String error) {
        if (finished) {
            return;
        }
        finished = true;
        try {
            Path directory = Path.of(request.captureDirectory);
            Files.createDirectories(directory);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("schemaVersion", 1);
            report.put("requestId", request.requestId);
            report.put("requestCreatedAt", request.createdAt);
            report.put("pluginVersion", request.pluginVersion);
            report.put("completed", completed);
            report.put("error", error);
            report.put("captures", results);
            report.put("plan", UiCapturePlan.describe(entries));
            report.put("providerFailures", session.providerFailures());
            report.put("fixtureCategory", request.fixtureCategory);
            // Uses the same rule as the constructor's choice between all entries and selected
            // matches.
            report.put("allFixtures", request.classSelector == null || request.classSelector.isBlank());
            report.put("cropInsets", request.cropInsets);
            report.put("viewportWidth", request.viewportWidth);
            report.put("viewportHeight", request.viewportHeight);
            report.put("guiScale", request.guiScale);
            report.put("locale", request.locale);
            report.put("animationTimeSeconds", request.animationTimeSeconds);
            Files.writeString(directory.resolve("capture-report.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception reportError) {
            RenderLibUiTestClient.LOGGER.error("Could not write RenderLib UI capture report", reportError);
        }
        minecraft.stop();
    }
}
