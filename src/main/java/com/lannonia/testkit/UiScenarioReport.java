/*
 * Builds JSON-ready maps for a scenario run and writes them to scenario-report.json with Gson.
 * plan() summarises what each registered scenario is expected to produce. step() and assertion()
 * build history entries, and histories() copies those lists into a scenario result. write()
 * combines plan and results with the request's identity and environment into one report.
 * LinkedHashMap keeps insertion order, so JSON fields appear in the order they are put.
 */
package com.lannonia.testkit;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the scenario plan and history entries and writes the scenario report. */
final class UiScenarioReport {
    private UiScenarioReport() { }

    static List<Map<String, Object>> plan(List<RenderLibUiFixtures.ScenarioFixture> scenarios) {
        return scenarios.stream().map(fixture -> {
            List<UiTestScenario.Step> steps = fixture.scenario().steps();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", fixture.label());
            entry.put("fixtureId", fixture.fixtureId());
            entry.put("expectedStepCount", steps.size());
            // Both ASSERT and PIXEL steps count as assertions; for example, 2 ASSERT and 1 PIXEL
            // give 3.
            entry.put("expectedAssertionCount",
                    count(steps, UiTestScenario.Kind.ASSERT) + count(steps, UiTestScenario.Kind.PIXEL));
            entry.put("expectedCheckpointCount", count(steps, UiTestScenario.Kind.CHECKPOINT));
            // Each VIDEO_START step counts as one expected video.
            entry.put("expectedVideoCount", count(steps, UiTestScenario.Kind.VIDEO_START));
            return Collections.<String, Object>unmodifiableMap(entry);
        }).toList();
    }

    private static long count(List<UiTestScenario.Step> steps, UiTestScenario.Kind kind) {
        return steps.stream().filter(step -> step.kind() == kind).count();
    }

    static Map<String, Object> step(int index, UiTestScenario.Step step, long frame, double time,
                                    Map<String, Object> details) {
        Map<String, Object> value = new LinkedHashMap<>();
        // A step entry always records success as true.
        value.put("index", index); value.put("action", step.kind().name()); value.put("label", step.label());
        value.put("arguments", step.arguments()); value.put("success", true); value.put("frame", frame);
        value.put("animationTimeSeconds", time); value.put("details", details);
        return value;
    }

    static Map<String, Object> assertion(String label, boolean success, long frame, double time,
                                         Map<String, Object> details) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("label", label); value.put("success", success); value.put("frame", frame);
        value.put("animationTimeSeconds", time); value.put("details", details);
        return value;
    }

    static void histories(Map<String, Object> result, List<?> steps, List<?> assertions,
                          List<?> checkpoints, List<?> videos) {
        // The copies snapshot the lists, so later additions by the caller do not change the
        // result. List.copyOf also rejects null elements.
        result.put("steps", List.copyOf(steps));
        result.put("assertions", List.copyOf(assertions));
        result.put("checkpoints", List.copyOf(checkpoints));
        result.put("videos", List.copyOf(videos));
    }

    static void write(Path directory, UiTestModels.Request request,
                      List<Map<String, Object>> plan, List<Map<String, Object>> results,
                      String error) throws IOException {
        Files.createDirectories(directory);
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("requestId", request.requestId);
        report.put("requestCreatedAt", request.createdAt);
        report.put("pluginVersion", request.pluginVersion);
        // A run counts as completed only with no error, at least one result, and every result's
        // success exactly Boolean.TRUE. A missing or non-boolean success counts as a failure.
        boolean success = error == null && !results.isEmpty()
            && results.stream().allMatch(value -> Boolean.TRUE.equals(value.get("success")));
        report.put("completed", success);
        // When no error was passed but the run did not complete, a generic message is filled in.
        // An empty result list gets this message too.
        report.put("error", error == null && !success ? "One or more UI scenarios failed" : error);
        report.put("scenarios", results);
        report.put("plan", plan);
        report.put("requestedEnvironment", Map.of(
            "viewportWidth", request.viewportWidth,
            "viewportHeight", request.viewportHeight,
            "guiScale", request.guiScale,
            "locale", request.locale));
        report.put("completedAt", Instant.now().toString());
        // Files.writeString truncates any existing report at this path.
        Files.writeString(directory.resolve("scenario-report.json"),
            new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }
}
