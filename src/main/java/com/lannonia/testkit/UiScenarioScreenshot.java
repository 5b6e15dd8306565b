/*
 * Takes a framebuffer screenshot and turns it into either a saved checkpoint image or a
 * pixel-assertion entry, which it hands to a callback. A capture the caller no longer wants is
 * reported as skipped. Any exception is wrapped into the result instead of escaping the screenshot
 * handler, and the image is closed before the callback runs.
 */
package com.lannonia.testkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Captures the framebuffer for a scenario checkpoint or pixel assertion. */
final class UiScenarioScreenshot {
    private UiScenarioScreenshot() { }

    /**
     * If skipped is true, all three other fields are null. Otherwise exactly one of checkpoint,
     * assertion or error is set.
     */
    record Result(boolean skipped, Map<String, Object> checkpoint, Map<String, Object> assertion, Throwable error) { }

    static void capture(Minecraft client, UiTestScenario.Step step, double[] sample,
                        double guiWidth, double guiHeight, Path output, long frame, double time,
                        BooleanSupplier stillCurrent, Consumer<Result> callback) {
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            Result result;
            try (image) {
                if (!stillCurrent.getAsBoolean()) { result = new Result(true, null, null, null); }
                else if (step.kind() == UiTestScenario.Kind.CHECKPOINT) {
                    // A path without a parent makes this throw, and the exception ends up as an
                    // error result.
                    Files.createDirectories(output.getParent());
                    image.writeToFile(output);
                    result = new Result(false, Map.of(
                        "label", step.label(),
                        "file", output.toAbsolutePath().toString(),
                        "frame", frame,
                        "animationTimeSeconds", time,
                        "viewportWidth", image.getWidth(),
                        "viewportHeight", image.getHeight()), null, null);
                } else {
                    // The GUI sample point is scaled to framebuffer pixels. For example, x 100 in
                    // a 960-wide GUI on a 1920-pixel image samples column 200, and flooring picks
                    // the pixel that contains the point.
                    int x = (int) Math.floor(sample[0] * image.getWidth() / guiWidth);
                    int y = (int) Math.floor(sample[1] * image.getHeight() / guiHeight);
                    if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
                        throw new IllegalArgumentException("Pixel assertion is outside the framebuffer");
                    }
                    int actual = image.getPixel(x, y);
                    // Arguments 2 and 3 hold the expected ARGB value and the per-channel
                    // tolerance. A non-numeric value throws and is reported as an error result.
                    int expected = ((Number) step.arguments().get(2)).intValue();
                    int tolerance = ((Number) step.arguments().get(3)).intValue();
                    result = new Result(false, null, UiScenarioReport.assertion(step.label(),
                        UiScenarioGeometry.matches(actual, expected, tolerance), frame, time, Map.of(
                        "x", x, "y", y, "actualArgb", actual, "expectedArgb", expected,
                        "tolerance", tolerance, "viewportWidth", image.getWidth(),
                        "viewportHeight", image.getHeight())), null);
                }
            } catch (Exception | AssertionError error) {
                result = new Result(false, null, null, error);
            }
            // Runs after the image is closed, for every outcome including errors.
            callback.accept(result);
        });
    }
}
