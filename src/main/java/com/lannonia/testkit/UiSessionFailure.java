/*
 * Writes an incomplete JSON report into the request's capture directory when a UI session fails,
 * so the failing phase and error survive even though there are no results. The report keeps the
 * usual shape, with empty result and plan lists.
 */
package com.lannonia.testkit;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Preserves the failing phase of a requested UI session as an incomplete report. */
final class UiSessionFailure {
    private UiSessionFailure() { }

    static void write(UiTestModels.Request request, String phase, Throwable failure) throws IOException {
        // Without a request or capture directory there is nowhere to write, so the failure is
        // dropped silently. The failure must be non-null, since its toString is called.
        if (request == null || request.captureDirectory == null || request.captureDirectory.isBlank()) return;
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1); report.put("requestId", request.requestId);
        report.put("requestCreatedAt", request.createdAt); report.put("pluginVersion", request.pluginVersion);
        report.put("completed", false); report.put("phase", phase); report.put("error", failure.toString());
        // A null or unrecognised mode is treated as capture mode.
        boolean scenario = "scenario".equalsIgnoreCase(request.mode);
        report.put(scenario ? "scenarios" : "captures", List.of());
        report.put("plan", List.of());
        Path output = Path.of(request.captureDirectory); Files.createDirectories(output);
        String name = scenario ? "scenario-report.json" : "capture-report.json";
        Files.writeString(output.resolve(name), new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }
}
