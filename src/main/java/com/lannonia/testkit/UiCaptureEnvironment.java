/*
 * Checks that the live client's viewport, locale and GUI scale match the request before capture,
 * and returns a record of what was verified. On a managed screen it also requires the screen's
 * canvas environment to agree with the current framebuffer, scale and screen size, and adds the
 * canvas geometry to the record.
 */
package com.lannonia.testkit;

import com.lannonia.api.gui.GuiEnvironment;
import com.lannonia.api.gui.ManagedGuiScreen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

final class UiCaptureEnvironment {
    private UiCaptureEnvironment() {
    }

    static Map<String, Object> snapshot(
            Minecraft client,
            UiTestModels.Request request
    ) {
        boolean managed = client.screen instanceof ManagedGuiScreen;
        int width = client.getWindow().getWidth();
        int height = client.getWindow().getHeight();
        double guiScale = client.getWindow().getGuiScale();
        String locale = client.getLanguageManager().getSelected();
        // Managed screens are expected at GUI scale 1; otherwise the requested scale applies, and
        // a value of 0 or less skips the scale comparison.
        int requestedScale = managed
                ? 1
                : request.guiScale;
        if (width != request.viewportWidth
                || height != request.viewportHeight
                || !locale.equals(request.locale)
                || guiScale <= 0.0D
                || (requestedScale > 0
                && guiScale != requestedScale)) {
            throw new IllegalStateException(
                    "Fixture environment differs from request: viewport="
                            + width + "x" + height + ", scale="
                            + guiScale + " (expected "
                            + requestedScale + "), locale="
                            + locale
            );
        }

        // Entries go into a mutable map so the managed-canvas fields can be added below.
        Map<String, Object> result = new LinkedHashMap<>(Map.of(
                "viewportWidth", width,
                "viewportHeight", height,
                "guiScale", guiScale,
                "locale", locale,
                "guiScalePolicy", managed
                        ? "managed-design"
                        : "requested"
        ));
        if (client.screen instanceof ManagedGuiScreen screen) {
            GuiEnvironment canvas = screen.environment()
                    .orElseThrow(() -> new IllegalStateException(
                            "Managed environment missing"
                    ));
            // A canvas that disagrees with the current framebuffer size, scale or screen size is
            // stale, so capturing would use outdated geometry.
            if (canvas.framebufferWidth() != width
                    || canvas.framebufferHeight() != height
                    || canvas.guiScale() != guiScale
                    || canvas.guiWidth() != screen.width
                    || canvas.guiHeight() != screen.height) {
                throw new IllegalStateException(
                        "Managed canvas environment is stale"
                );
            }
            result.put("windowWidth", canvas.windowWidth());
            result.put("windowHeight", canvas.windowHeight());
            result.put("guiWidth", canvas.guiWidth());
            result.put("guiHeight", canvas.guiHeight());
            result.put("canvasPolicy",
                    canvas.canvasPolicy().name());
            result.put("canvasWidth", canvas.canvasWidth());
            result.put("canvasHeight", canvas.canvasHeight());
            result.put("designScale", canvas.designScale());
            result.put("canvasOffsetX", canvas.offsetX());
            result.put("canvasOffsetY", canvas.offsetY());
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is not guaranteed to follow
        // insertion.
        return Map.copyOf(result);
    }
}
