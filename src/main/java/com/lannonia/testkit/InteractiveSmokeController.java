/*
 * Scripted keyboard smoke test of the fixture catalog. Every third tick without a loading overlay,
 * runStep performs the next step of a fixed sequence: Down, Home, End, Enter, Alt+Left, then
 * closing back to the catalog, checking screen and selection after each. Each passed step appends
 * an action name. A failed check throws IllegalStateException, which tick turns into a failed
 * report. finish writes a JSON report named by fixture category and stops the client.
 */
package com.lannonia.testkit;

import com.google.gson.GsonBuilder;
import com.lannonia.testkit.mixin.MinecraftOverlayAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

final class InteractiveSmokeController {
    private final UiTestModels.Request request;
    private final UiHarness.Session session;
    private final List<String> actions = new ArrayList<>();
    private int step;
    private int delay;
    private String initialEntry;
    private String openedEntry;
    private boolean finished;

    InteractiveSmokeController(UiTestModels.Request request, UiHarness.Session session) {
        this.request = request;
        this.session = session;
    }

    void start(Minecraft minecraft) {
        // Two usable fixtures are needed so that Alt+Left can reach a fixture other than the one
        // opened.
        if (session.entries().stream().filter(UiFixtureEntry::usable).count() < 2) {
            fail(minecraft, "Interactive smoke requires at least two usable fixtures.");
            return;
        }
        minecraft.setScreen(session.catalog());
    }

    void tick(Minecraft minecraft) {
        if (finished || ((MinecraftOverlayAccessor) minecraft).renderlibUiTest$getOverlay() != null) {
            return;
        }
        // delay goes 0, 1, 2 with the first two ticks skipped, then resets, so a step runs on
        // every third eligible tick.
        if (delay++ < 2) {
            return;
        }
        delay = 0;
        try {
            runStep(minecraft);
        } catch (RuntimeException error) {
            fail(minecraft, error.getMessage());
        }
    }

    private void runStep(Minecraft minecraft) {
        // Step 0 waits for the catalog: it re-shows it and retries on a later tick without
        // advancing.
        if (step == 0 && minecraft.screen != session.catalog()) {
            minecraft.setScreen(session.catalog());
            return;
        }

        // step advances even when the step's checks throw, but fail has finished the run by then.
        switch (step++) {
            case 0 -> {
                require(minecraft.screen == session.catalog(), "Catalog did not open.");
                initialEntry = requireSelected().id();
                press(minecraft, GLFW.GLFW_KEY_DOWN);
                // This check fails if Down leaves the selection unchanged, for example when only
                // one entry is listed.
                require(!initialEntry.equals(requireSelected().id()),
                        "Down did not change catalog selection.");
                actions.add("down");
            }
            case 1 -> {
                press(minecraft, GLFW.GLFW_KEY_HOME);
                // Compared by identity with the catalog's own filtered list.
                require(requireSelected() == session.catalog().filteredEntries().getFirst(),
                        "Home did not select first.");
                actions.add("home");
            }
            case 2 -> {
                press(minecraft, GLFW.GLFW_KEY_END);
                require(requireSelected() == session.catalog().filteredEntries().getLast(),
                        "End did not select last.");
                // The last entry is remembered as the one Enter must open.
                openedEntry = requireSelected().id();
                actions.add("end");
            }
            case 3 -> {
                press(minecraft, GLFW.GLFW_KEY_ENTER);
                require(minecraft.screen != session.catalog(),
                        "Enter did not open the selected fixture.");
                require(UiHarness.activeEntry() != null
                                && openedEntry.equals(UiHarness.activeEntry().id()),
                        "Enter opened the wrong fixture.");
                actions.add("enter");
            }
            case 4 -> {
                // Alt+Left goes straight to the fixture screen, and its result is checked in the
                // next step, a few ticks later.
                minecraft.screen.keyPressed(new KeyEvent(
                        GLFW.GLFW_KEY_LEFT, 0, GLFW.GLFW_MOD_ALT));
                actions.add("alt-left");
            }
            case 5 -> {
                require(minecraft.screen != session.catalog(),
                        "Left returned to the catalog instead of another fixture.");
                require(UiHarness.activeEntry() != null
                                && !openedEntry.equals(UiHarness.activeEntry().id()),
                        "Left did not open the previous usable fixture.");
                // Closing the fixture screen must bring back the catalog, which step 6 checks.
                minecraft.screen.onClose();
                actions.add("escape-to-catalog");
            }
            case 6 -> {
                require(minecraft.screen == session.catalog(),
                        "Escape did not return to the catalog.");
                actions.add("escape-exit");
                finish(minecraft, true, null);
            }
            // Steps past 6 do nothing, and finished already stops further ticks after step 6.
            default -> {
            }
        }
    }

    private UiFixtureEntry requireSelected() {
        UiFixtureEntry selected = session.catalog().selectedEntry();
        require(selected != null, "Catalog has no selected fixture.");
        return selected;
    }

    private static void press(Minecraft minecraft, int key) {
        require(minecraft.screen != null, "No screen is active.");
        // Keys are sent with scancode 0 and no modifiers directly to the current screen's
        // keyPressed.
        minecraft.screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private void fail(Minecraft minecraft, String error) {
        // A null message, such as from an exception without one, is replaced so the report always
        // has an error text on failure.
        finish(minecraft, false, error == null ? "Interactive smoke failed." : error);
    }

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
            report.put("completed", completed);
            report.put("error", error);
            report.put("actions", actions);
            report.put("fixtureCategory", request.fixtureCategory);
            // HUD runs get their own report name, so they do not overwrite the general smoke
            // report in the same directory.
            String reportName = UiFixtureCategory.parse(request.fixtureCategory)
                    == UiFixtureCategory.HUD
                    ? "hud-interactive-smoke-report.json"
                    : "interactive-smoke-report.json";
            Files.writeString(directory.resolve(reportName),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception reportError) {
            RenderLibUiTestClient.LOGGER.error(
                    "Could not write interactive UI smoke report", reportError);
        }
        // The client is stopped even when writing the report fails.
        minecraft.stop();
    }
}
