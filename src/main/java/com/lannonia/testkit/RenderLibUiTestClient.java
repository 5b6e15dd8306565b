/*
 * Acts as a Fabric client entrypoint that reads a JSON request and index named by a system
 * property, builds a harness session, and drives it from a client tick handler and from
 * afterRender. Startup runs in stages. The tick handler waits for a screen with no overlay, then
 * applies window size, GUI scale and locale, reloading resource packs when the locale changes.
 * After that, afterRender waits until UiViewportReadiness accepts a rendered frame before
 * startSession picks a controller by mode. All state is static and shared by the tick handler, the
 * reload callback and afterRender. failSession sets failed once, writes a report and stops the
 * client, and the shown paths check failed before doing further work.
 */
package com.lannonia.testkit;

import com.google.gson.Gson;
import com.lannonia.testkit.mixin.MinecraftOverlayAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint that runs a RenderLib UI test session described by a request file. */
public final class RenderLibUiTestClient implements ClientModInitializer {
    static final Logger LOGGER = LoggerFactory.getLogger("RenderLibUiTest");

    /**
     * started means the initial screen was seen and settings were applied, and sessionStarted
     * means startSession ran, which stops the startup deadline check.
     */
    private static boolean started;
    private static boolean sessionStarted;
    private static boolean failed;
    private static boolean localeReady;
    private static PendingSession pending;
    private static CaptureController capture;
    private static InteractiveSmokeController interactiveSmoke;
    private static ScenarioController scenario;

    /**
     * With no property, a blank one, or a path that is not a regular file, nothing is registered
     * and the harness stays inactive.
     */
    public void onInitializeClient() {
        var requestPath = System.getProperty("renderlib.ui.request");
        if (requestPath == null || requestPath.isBlank()) return;
        var requestFile = Path.of(requestPath);
        if (!Files.isRegularFile(requestFile)) return;

        // Declared outside the try so the catch block can still pass whatever request was parsed,
        // possibly null, to the failure report.
        UiTestModels.Request parsed = null;
        try {
            var gson = new Gson();
            parsed = gson.fromJson(Files.readString(requestFile), UiTestModels.Request.class);
            // Turns a null parse result into an exception that the outer catch reports as an
            // "initialize" failure.
            var request = Objects.requireNonNull(parsed, "UI request");
            // The deadline starts counting at initialization and covers everything up to
            // startSession, including the locale reload and viewport settling.
            var startupDeadline = new UiSessionDeadline(
                    System.nanoTime(), request.startupTimeoutSeconds);
            if (request.animationTimeSeconds != null
                    && Double.isFinite(request.animationTimeSeconds)) {
                // Pins animation time to the requested value for deterministic rendering.
                System.setProperty(
                        "renderlib.ui.fixedAnimationTimeSeconds",
                        Double.toString(request.animationTimeSeconds.doubleValue()));
            }
            var index = gson.fromJson(
                    Files.readString(Path.of(request.indexFile)), UiTestModels.Index.class);
            var session = UiHarness.create(request, index);
            pending = new PendingSession(
                    request, session, new UiViewportReadiness(
                            request.viewportWidth,
                            request.viewportHeight,
                            request.guiScale));
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                try {
                    if (failed) return;
                    // The phase tells how far startup got: if started is still false, no screen
                    // without an overlay appeared in time; otherwise the viewport or locale never
                    // settled.
                    if (!sessionStarted && startupDeadline.expired(System.nanoTime())) {
                        failSession(
                                client,
                                request,
                                started ? "viewport-or-locale" : "initial-overlay",
                                new IllegalStateException("UI startup exceeded "
                                        + request.startupTimeoutSeconds + " seconds"));
                        return;
                    }
                    if (!started) {
                        if (client.screen == null
                                || ((MinecraftOverlayAccessor) client).renderlibUiTest$getOverlay() != null) return;
                        // Set before the settings are applied, so this block runs once even if a
                        // later step throws.
                        started = true;
                        if (client.getWindow() != null
                                && request.viewportWidth > 0
                                && request.viewportHeight > 0) {
                            client.getWindow().setWindowed(request.viewportWidth, request.viewportHeight);
                        }
                        if (request.guiScale > 0) {
                            // Both the option and the window are set; afterRender applies them
                            // again if the window scale drifts before the session starts.
                            client.options.guiScale().set(request.guiScale);
                            client.getWindow().setGuiScale(request.guiScale);
                        }
                        var localeChanged = request.locale != null
                                && !request.locale.isBlank()
                                && !request.locale.equals(client.getLanguageManager().getSelected());
                        if (localeChanged) {
                            client.options.languageCode = request.locale;
                            client.getLanguageManager().setSelected(request.locale);
                            // The reload finishes asynchronously, so the callback uses
                            // client.execute to get back onto the client thread before touching
                            // shared state; a reload that completes after a failure does not mark
                            // the locale ready.
                            client.reloadResourcePacks().whenComplete((ignored, reloadError) -> client.execute(() -> {
                                if (reloadError != null) {
                                    failSession(client, request, "locale-reload", reloadError);
                                } else if (!failed) {
                                    localeReady = true;
                                }
                            }));
                        } else {
                            localeReady = true;
                        }
                    } else if (capture != null) {
                        capture.tick(client);
                    } else if (interactiveSmoke != null) {
                        interactiveSmoke.tick(client);
                    } else if (scenario != null) {
                        scenario.tick(client);
                    }
                } catch (RuntimeException tickError) {
                    failSession(client, request, "client-tick", tickError);
                }
            });
            LOGGER.info("Prepared RenderLib UI {} session with {} discovered fixtures",
                    request.mode, session.entries().size());
        } catch (Exception error) {
            LOGGER.error("Could not initialize the RenderLib UI test client", error);
            var request = parsed;
            Minecraft client = Minecraft.getInstance();
            // The failure is queued with client.execute rather than run inline; request may be
            // null if reading or parsing failed.
            client.execute(() -> failSession(client, request, "initialize", error));
        }
    }

    private static void startSession(
            Minecraft client,
            UiTestModels.Request request,
            UiHarness.Session session
    ) {
        if (failed) return;
        // Set before any controller is built, so even a failing start turns off the deadline check
        // and afterRender never calls startSession again.
        sessionStarted = true;
        try {
            // Modes match without regard to case; any other value, including null, falls through
            // to session.startInteractive.
            if ("capture".equalsIgnoreCase(request.mode)) {
                capture = new CaptureController(request, session);
                capture.start(client);
            } else if ("smoke".equalsIgnoreCase(request.mode)) {
                interactiveSmoke = new InteractiveSmokeController(request, session);
                interactiveSmoke.start(client);
            } else if ("scenario".equalsIgnoreCase(request.mode)) {
                scenario = new ScenarioController(request, session);
                scenario.start(client);
            } else {
                session.startInteractive(client);
            }
        } catch (RuntimeException error) {
            failSession(client, request, "start-session", error);
        }
    }

    private static void failSession(
            Minecraft client,
            UiTestModels.Request request,
            String phase,
            Throwable error
    ) {
        // Only the first failure is recorded, so its phase is the one reported and the client is
        // stopped only once.
        if (failed) return;
        failed = true;
        LOGGER.error("RenderLib UI session failed during " + phase, error);
        try {
            UiSessionFailure.write(request, phase, error);
        } catch (Exception reportError) {
            // A failed report write is only logged, and the client is still stopped.
            LOGGER.error("Could not preserve UI startup failure report", reportError);
        }
        client.stop();
    }

    static void afterRender(Minecraft client) {
        if (failed) return;
        try {
            // Starting waits for four things: settings applied, locale ready, no session yet, and
            // a pending session from a successful initialization.
            if (started && localeReady && !sessionStarted && pending != null) {
                var request = pending.request();
                // Re-applies the requested scale whenever the window reports a different one, for
                // example after the resource reload.
                if (request.guiScale > 0
                        && client.getWindow().getGuiScale() != request.guiScale) {
                    client.options.guiScale().set(request.guiScale);
                    client.getWindow().setGuiScale(request.guiScale);
                }
                // The readiness check gets the actual window width, height and scale, and the
                // session starts only on the frame it returns true, which may take several frames.
                if (pending.viewport().afterRenderedFrame(
                        client.getWindow().getWidth(),
                        client.getWindow().getHeight(),
                        client.getWindow().getGuiScale())) {
                    startSession(client, request, pending.session());
                }
            }
            // failed is checked again because startSession, which ran just above, may have failed.
            if (capture != null && !failed) {
                capture.afterRender(client);
            }
            if (scenario != null && !failed) {
                scenario.afterRender(client);
            }
        } catch (RuntimeException error) {
            // If initialization never created pending, the report is written with a null request.
            failSession(
                    client, pending == null ? null : pending.request(), "after-render", error);
        }
    }

    private record PendingSession(
            UiTestModels.Request request,
            UiHarness.Session session,
            UiViewportReadiness viewport
    ) {
    }
}
