/*
 * Launches the client in its own JVM through HostLauncher on the test's class path, optionally
 * with a JSON request file, and sends all of its output to log.txt in a folder chosen for each
 * run. run waits for the process to exit on its own, while runUntil polls the log for a marker and
 * always kills the process afterwards. The record holds the capture directory and the log text,
 * and report parses a named JSON report from that directory.
 */
package com.lannonia.testkit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the host stand-in in its own JVM, as the README does, with a request written to a folder. */
record HostRun(Path output, String log) {
    /**
     * Made absolute against the working directory so that it can be written into the request file
     * as a full path.
     */
    static final Path INDEX = Path.of("example/index.json").toAbsolutePath();

    /** Runs until the client stops by itself. */
    static HostRun run(Path folder, Map<String, Object> request) throws Exception {
        Process process = start(folder, request);
        // Allows 180 seconds. On a timeout the process is killed and awaited before the test
        // fails, so no client outlives the test.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            fail("the client did not stop by itself");
        }
        // The log is read only after the process has exited.
        return new HostRun(folder.resolve("out"), Files.readString(folder.resolve("log.txt")));
    }

    /** Runs until the log shows the marker, then ends the client. */
    static HostRun runUntil(Path folder, Map<String, Object> request, String marker) throws Exception {
        Process process = start(folder, request);
        try {
            // At most 600 polls 100 ms apart, about 60 seconds. An exited process also ends the
            // wait, so a crash still returns its log.
            for (int waited = 0; waited < 600; waited++) {
                String log = Files.readString(folder.resolve("log.txt"));
                if (log.contains(marker) || !process.isAlive()) {
                    return new HostRun(folder.resolve("out"), log);
                }
                Thread.sleep(100);
            }
            // Once the poll budget runs out, the log is returned as it stands, and the caller's
            // assertions decide the outcome.
            return new HostRun(folder.resolve("out"), Files.readString(folder.resolve("log.txt")));
        } finally {
            // Runs on every path out of the loop, so the client is always ended.
            process.destroyForcibly().waitFor();
        }
    }

    private static Process start(Path folder, Map<String, Object> request) throws IOException {
        var command = new ArrayList<String>();
        // Uses the same Java runtime as the test.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // A null request sets no request property, so the game starts without the test kit, as the
        // title-screen test expects.
        if (request != null) {
            // These are defaults that the caller's entries override through putAll; for example
            // "locale" "de_de" replaces "en_us". Map.of is immutable, so it is copied into a
            // LinkedHashMap first.
            Map<String, Object> full = new LinkedHashMap<>(Map.of(
                    "requestId", "test", "indexFile", INDEX.toString(),
                    "captureDirectory", folder.resolve("out").toString(), "startupTimeoutSeconds", 30,
                    "viewportWidth", 1280, "viewportHeight", 720, "guiScale", 2, "locale", "en_us"));
            full.putAll(request);
            Path file = folder.resolve("request.json");
            Files.writeString(file, new Gson().toJson(full));
            command.add("-Drenderlib.ui.request=" + file);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.launch.HostLauncher"));
        // Standard error is merged into standard output, and both go to log.txt.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(folder.resolve("log.txt").toFile());
        builder.environment().remove("DISPLAY");
        return builder.start();
    }

    JsonObject report(String name) throws IOException {
        // Throws if the report file is missing or does not hold a JSON object.
        return JsonParser.parseString(Files.readString(output.resolve(name))).getAsJsonObject();
    }
}
