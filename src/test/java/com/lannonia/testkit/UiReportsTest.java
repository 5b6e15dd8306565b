/*
 * Checks the JSON reports a UI session leaves in its capture folder. These are the failure reports
 * UiSessionFailure writes for each session mode, and the scenario report and plan rows
 * UiScenarioReport builds. Each check writes into the test's temporary folder through a request
 * pointed at it. It then reads the file back with Gson and compares selected fields.
 */
package com.lannonia.testkit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.api.RenderColor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shapes and completion rules of the reports. */
class UiReportsTest {
    @TempDir
    Path folder;

    /**
     * Points the capture directory at the temporary folder, so every report lands where read can
     * find it.
     */
    private UiTestModels.Request request(String mode) {
        var request = new UiTestModels.Request();
        request.mode = mode;
        request.captureDirectory = folder.toString();
        return request;
    }

    private JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(folder.resolve(name))).getAsJsonObject();
    }

    @Test
    void failureReportsKeepTheShapeOfTheirMode() throws Exception {
        // A null request and a blank capture directory leave no place to write, so after both
        // calls the folder must still hold no files.
        UiSessionFailure.write(null, "initialize", new IllegalStateException("x"));
        var blank = request("capture");
        blank.captureDirectory = " ";
        UiSessionFailure.write(blank, "initialize", new IllegalStateException("x"));
        try (var files = Files.list(folder)) {
            assertEquals(0, files.count());
        }
        // A smoke failure gives capture-report.json with completed false, the phase, the
        // exception's toString as error, and empty captures and plan arrays.
        UiSessionFailure.write(request("smoke"), "client-tick", new IllegalStateException("broken"));
        JsonObject capture = read("capture-report.json");
        assertEquals(List.of(false, "client-tick", "java.lang.IllegalStateException: broken", 0, 0),
                List.of(capture.get("completed").getAsBoolean(), capture.get("phase").getAsString(),
                        capture.get("error").getAsString(), capture.getAsJsonArray("captures").size(),
                        capture.getAsJsonArray("plan").size()));
        // The mode is given in upper case here, yet the scenario report shape is still written,
        // with an empty scenarios array.
        UiSessionFailure.write(request("SCENARIO"), "initial-overlay", new IllegalStateException("late"));
        assertEquals(0, read("scenario-report.json").getAsJsonArray("scenarios").size());
    }

    @Test
    void scenarioReportCompletesOnlyWhenEveryScenarioSucceeded() throws Exception {
        var request = request("scenario");
        // With no scenario results the report is not a success and carries the generic failure
        // message.
        UiScenarioReport.write(folder, request, List.of(), List.of(), null);
        assertEquals("One or more UI scenarios failed", read("scenario-report.json").get("error").getAsString());
        UiScenarioReport.write(folder, request, List.of(), List.of(Map.of("success", true)), null);
        assertTrue(read("scenario-report.json").get("completed").getAsBoolean());
        // The string "true" does not count as success; only the boolean true does, so one such
        // entry fails the whole report.
        UiScenarioReport.write(folder, request, List.of(), List.of(Map.of("success", true), Map.of("success", "true")), null);
        assertFalse(read("scenario-report.json").get("completed").getAsBoolean());
        // A non-null last argument wins over scenario results: completed turns false even though
        // every scenario succeeded, and the argument becomes the error.
        UiScenarioReport.write(folder, request, List.of(), List.of(Map.of("success", true)), "stopped");
        assertEquals(List.of(false, "stopped"), List.of(read("scenario-report.json").get("completed").getAsBoolean(),
                read("scenario-report.json").get("error").getAsString()));

        var scenario = UiTestScenario.builder().assertThat("a", context -> true)
                .assertPixel("p", 1, 1, RenderColor.argb(-1), 0).checkpoint("c")
                .startVideo("v").stopVideo().build();
        var plan = UiScenarioReport.plan(List.of(new RenderLibUiFixtures.ScenarioFixture("s", "screen:A", scenario)));
        // The row is compared as a list of its values, so the map must keep insertion order: id,
        // target, the step count 5 for the five builder calls, then the long counts 2, 1 and 1.
        assertEquals(List.of("s", "screen:A", 5, 2L, 1L, 1L), List.copyOf(plan.getFirst().values()));
    }
}
