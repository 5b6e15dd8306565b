/*
 * Runs the selected UI test scenarios one at a time, driven by the client's tick and after-render
 * callbacks. tick opens the next scenario's fixture when none is open, and afterRender waits for
 * capture readiness, then advances at most one step per rendered frame. Multi-frame steps keep a
 * progress counter across frames, and screenshot readbacks and video frames pause stepping until
 * they complete. Success and failure both pass through finishScenarioWhenVideoReady, which waits
 * for any video encoding, stores the result and returns to the catalog screen. After the last
 * scenario, finish restores the animation clock property, writes the report and stops the client.
 */
package com.lannonia.testkit;

import com.mojang.blaze3d.platform.Window;
import com.lannonia.api.gui.GuiAssetManager;
import com.lannonia.api.gui.GuiEnvironment;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.ManagedGuiScreen;
import com.lannonia.testkit.mixin.MinecraftOverlayAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

final class ScenarioController {
    /**
     * System property that publishes the fixed animation time; setClock writes it and finish
     * restores the value captured at construction.
     */
    private static final String CLOCK =
            "renderlib.ui.fixedAnimationTimeSeconds";
    /**
     * Per-step limit of 30 seconds in nanoseconds, measured from stepStarted, which done and the
     * end of readiness settling reset.
     */
    private static final long STEP_TIMEOUT_NANOS =
            30_000_000_000L;
    /**
     * Grace period of 150 seconds in nanoseconds for video encoding to complete once a scenario is
     * ending; beyond it the whole run is aborted.
     */
    private static final long CLEANUP_TIMEOUT_NANOS =
            150_000_000_000L;

    private final UiTestModels.Request request;
    private final UiHarness.Session session;
    private final List<RenderLibUiFixtures.ScenarioFixture> selected;
    private final List<Map<String, Object>> plan;
    private final List<Map<String, Object>> results =
            new ArrayList<>();
    /**
     * Read once at construction so finish can either clear the property or put the earlier value
     * back.
     */
    private final String previousClock = System.getProperty(CLOCK);
    private final Path directory;

    /**
     * Index into selected; only finishScenarioWhenVideoReady advances it, and tick finishes the
     * run once it reaches the list size.
     */
    private int scenarioIndex;
    private int stepIndex;
    /**
     * Frame counter for the current multi-frame step (DRAG, WAIT, ADVANCE); done resets it to
     * zero.
     */
    private int progress;
    /**
     * Incremented on every afterRender call, even when idle or finished; report entries are
     * stamped with it and the test context reads it through a supplier.
     */
    private long frame;
    private long scenarioStarted;
    private long stepStarted;
    private long endingStarted;
    private double clock;
    private double cursorX;
    private double cursorY;
    private Screen heldMouseScreen;
    private int heldMouseButton;
    /**
     * True from the moment tick opens a fixture until the scenario is recorded; while set, tick
     * does nothing.
     */
    private boolean opened;
    private boolean finished;
    /**
     * Set while a screenshot readback is outstanding, and afterRender does not run steps while it
     * is set.
     */
    private boolean readback;
    /**
     * Serial of the latest readback, so that only its callback clears the readback flag.
     */
    private long readbackSerial;
    /**
     * While recording, it alternates: one frame captures video, the next frame runs a step.
     */
    private boolean videoFrameCaptured;
    /**
     * Set once the scenario's outcome is decided; afterRender then only waits for video encoding
     * or the cleanup timeout.
     */
    private boolean ending;
    /**
     * Non-null until the fixture has settled and its assets have published; the environment is
     * verified once, when it turns READY.
     */
    private CaptureReadiness readiness;
    private UiFixtureEntry fixture;
    private UiTestContext context;
    private Map<String, Object> result;
    private final List<Map<String, Object>> steps =
            new ArrayList<>();
    private final List<Map<String, Object>> assertions =
            new ArrayList<>();
    private final List<Map<String, Object>> checkpoints =
            new ArrayList<>();
    private final List<UiVideoRecorder.Result> videos =
            new ArrayList<>();
    private UiVideoRecorder video;
    private CompletableFuture<UiVideoRecorder.Result> encoding;

    ScenarioController(
            UiTestModels.Request request,
            UiHarness.Session session
    ) {
        this.request = request;
        this.session = session;
        directory = Path.of(
                request.captureDirectory
        );
        // A null or blank selector keeps every scenario; otherwise labels must match exactly, so
        // duplicate labels are all selected.
        selected = session.scenarios().stream()
                .filter(entry ->
                        request.scenarioSelector == null
                        || request.scenarioSelector.isBlank()
                        || entry.label().equals(
                                request.scenarioSelector
                        ))
                .toList();
        plan = UiScenarioReport.plan(selected);
    }

    /**
     * Shows the catalog, then ends the run at once through finish if any provider failed, nothing
     * was selected or a scenario's target is invalid; otherwise the next tick opens the first
     * scenario.
     */
    void start(Minecraft client) {
        client.setScreen(session.catalog());
        if (!session.providerFailures().isEmpty()) {
            finish(
                    client,
                    "Fixture providers failed: "
                            + session.providerFailures()
            );
        } else if (selected.isEmpty()) {
            finish(
                    client,
                    "No registered scenario matched '"
                            + request.scenarioSelector + "'."
            );
        } else {
            String error = invalidTarget(
                    selected,
                    session.entries()
            );
            if (error != null) {
                finish(client, error);
            }
        }
    }

    /**
     * Returns the error for the first scenario that does not resolve to exactly one usable entry,
     * or null if every scenario does (an empty list included). For example, two usable entries
     * sharing the fixture id give a count of 2 and an error.
     */
    static String invalidTarget(
            List<RenderLibUiFixtures.ScenarioFixture> scenarios,
            List<UiFixtureEntry> entries
    ) {
        for (RenderLibUiFixtures.ScenarioFixture scenario
                : scenarios) {
            long targets = entries.stream()
                    .filter(entry ->
                            entry.id().equals(
                                    scenario.fixtureId()
                            )
                            && entry.usable())
                    .count();
            if (targets != 1) {
                return "Scenario '"
                        + scenario.label()
                        + "' targets an unregistered, unusable or"
                        + " ambiguous fixture: "
                        + scenario.fixtureId();
            }
        }
        return null;
    }

    void tick(Minecraft client) {
        // The overlay check holds scenarios back while the client is showing a loading overlay.
        if (finished || opened || overlay(client)) {
            return;
        }
        // All scenarios have been recorded, so the run ends with no error.
        if (scenarioIndex >= selected.size()) {
            finish(client, null);
            return;
        }

        RenderLibUiFixtures.ScenarioFixture candidate =
                selected.get(scenarioIndex);
        // invalidTarget has already ensured exactly one usable entry per selected scenario, so
        // this lookup is expected to find it.
        fixture = session.entries().stream()
                .filter(entry ->
                        entry.id().equals(
                                candidate.fixtureId()
                        )
                        && entry.usable())
                .findFirst()
                .orElseThrow();
        // Per-scenario histories and counters are reset here, not when the scenario ends, because
        // finishScenarioWhenVideoReady hands the lists to the report first.
        steps.clear();
        assertions.clear();
        checkpoints.clear();
        videos.clear();
        result = new LinkedHashMap<>();
        result.put("id", candidate.label());
        result.put("label", candidate.label());
        result.put("fixtureId", candidate.fixtureId());
        result.put("success", false);
        result.put("error", null);
        stepIndex = 0;
        progress = 0;
        ending = false;
        videoFrameCaptured = false;
        scenarioStarted = System.nanoTime();
        stepStarted = scenarioStarted;

        try {
            // A missing requested animation time starts the clock at 0.0.
            setClock(
                    request.animationTimeSeconds == null
                            ? 0.0D
                            : request.animationTimeSeconds.doubleValue()
            );
            // Asset state is cleared before the fixture opens; afterRender then waits on the
            // manager's pending and failed first publications.
            GuiAssetManager.clear();
            UiHarness.activeEntry(fixture);
            fixture.open(client, session.catalog());
            context = new UiTestContext(
                    client,
                    fixture,
                    () -> frame,
                    () -> clock
            );
            // DESIGN coordinates are converted through the managed screen's environment, so any
            // other screen type is rejected up front.
            if (candidate.scenario().coordinates()
                    == UiTestScenario.Coordinates.DESIGN
                    && !(context.screen()
                            instanceof ManagedGuiScreen)) {
                throw new IllegalArgumentException(
                        "DESIGN coordinates require a managed GuiView; use GUI for generic/HUD screens"
                );
            }
            readiness = new CaptureReadiness(
                    request.settleFrames,
                    System.nanoTime()
            );
            opened = true;
        } catch (RuntimeException error) {
            // opened is set even on failure so that fail and finishScenarioWhenVideoReady record
            // this scenario and move on to the next one.
            opened = true;
            fail(client, error);
        }
    }

    void afterRender(Minecraft client) {
        // Counting happens before any early return, so frame reflects every rendered frame.
        frame++;
        if (finished || !opened) {
            return;
        }
        long now = System.nanoTime();

        if (ending) {
            // Once ending, no more steps run; each frame either gives up after the cleanup timeout
            // or retries finishing when the encoding is done.
            if (now - endingStarted
                    >= CLEANUP_TIMEOUT_NANOS) {
                finishAfterCleanupTimeout(client);
            } else {
                finishScenarioWhenVideoReady(client);
            }
            return;
        }
        // The scenario timeout is given in seconds and converted to nanoseconds, for example 10 s
        // becomes 10_000_000_000 ns measured from scenarioStarted.
        if (now - scenarioStarted
                >= selected.get(scenarioIndex).scenario().timeoutSeconds()
                        * 1_000_000_000L) {
            fail(
                    client,
                    new IllegalStateException(
                            "Scenario exceeded its finite timeout"
                    )
            );
            return;
        }
        // The step timer covers multi-frame steps and readbacks as a whole, since stepStarted only
        // resets when a step completes.
        if (now - stepStarted >= STEP_TIMEOUT_NANOS) {
            fail(
                    client,
                    new IllegalStateException(
                            "Step "
                                    + stepIndex
                                    + " exceeded 30 seconds"
                    )
            );
            return;
        }
        // The timeouts above are still checked while stepping is paused for an overlay, a pending
        // readback or a busy recorder.
        if (overlay(client) || readback
                || (
                        video != null
                        && video.busy()
                )) {
            return;
        }

        try {
            if (readiness != null) {
                CaptureReadiness.Status ready =
                        readiness.afterRenderedFrame(
                                now,
                                GuiAssetManager
                                        .pendingFirstPublications(),
                                GuiAssetManager
                                        .failedFirstPublications()
                        );
                // Failed or timed-out first publications fail the scenario; any other non-READY
                // status means waiting another frame.
                if (ready ==
                        CaptureReadiness.Status.ASSET_FAILED
                        || ready ==
                        CaptureReadiness.Status.ASSET_TIMEOUT) {
                    throw new IllegalStateException(
                            "Initial fixture assets did not publish: "
                                    + ready
                    );
                }
                if (ready != CaptureReadiness.Status.READY) {
                    return;
                }
                // Clearing readiness makes this verification happen once. snapshot throws on any
                // mismatch, and the catch below turns that into a scenario failure.
                readiness = null;
                Map<String, Object> verified =
                        new LinkedHashMap<>(
                                UiCaptureEnvironment.snapshot(
                                        client,
                                        request
                                )
                        );
                verified.put(
                        "coordinates",
                        selected.get(scenarioIndex).scenario().coordinates().name()
                );
                result.put(
                        "actualEnvironment",
                        verified
                );
                // Settling time is not charged to the first step's timeout.
                stepStarted = now;
            }
            // While recording, each step gets one captured frame before it runs.
            if (video != null && !videoFrameCaptured) {
                if (!video.capture(
                        client.getMainRenderTarget(),
                        clock
                )) {
                    throw new IllegalStateException(
                            "Video did not accept the next frame"
                    );
                }
                videoFrameCaptured = true;
                return;
            }
            // Cleared so that the frame after this step captures video again before the next step
            // runs.
            videoFrameCaptured = false;
            // Every step has run. A scenario with no recorded assertion is a failure, and success
            // set here can still be turned false if the video encoding fails.
            if (stepIndex >= selected.get(scenarioIndex).scenario().steps().size()) {
                if (assertions.isEmpty()) {
                    throw new IllegalStateException(
                            "Scenario executed no assertions"
                    );
                }
                result.put("success", true);
                ending = true;
                endingStarted = now;
                finishScenarioWhenVideoReady(client);
                return;
            }
            runStep(
                    client,
                    selected.get(scenarioIndex).scenario().steps().get(stepIndex)
            );
        } catch (RuntimeException | AssertionError error) {
            // AssertionError is caught as well, so assertions thrown by fixtures become a failed
            // scenario rather than a crash.
            fail(client, error);
        }
    }

    /**
     * Each case either calls done, advancing stepIndex, or returns without it, so the same step
     * runs again on the next step frame. Arguments are read by position and cast to Number or
     * String.
     */
    private void runStep(
            Minecraft client,
            UiTestScenario.Step step
    ) {
        List<Object> args = step.arguments();
        switch (step.kind()) {
            case MOVE -> {
                move(number(args, 0), number(args, 1));
                done(step, Map.of());
            }
            case CLICK -> {
                // Arguments are x, y and then the button number.
                move(number(args, 0), number(args, 1));
                boolean handled = click(integer(args, 2));
                done(
                        step,
                        Map.of("handled", handled)
                );
            }
            case CLICK_COMPONENT -> {
                // Clicks the centre of a named component's design-space bounds, e.g. x=10,
                // width=20 gives 20, converted to GUI coordinates; the cast requires a managed
                // screen.
                GuiRect bounds = context.bounds(
                        (String) args.getFirst()
                );
                double[] point = UiScenarioGeometry.gui(
                        bounds.x() + bounds.width() / 2.0F,
                        bounds.y() + bounds.height() / 2.0F,
                        UiTestScenario.Coordinates.DESIGN,
                        context.screen().width,
                        context.screen().height,
                        ((ManagedGuiScreen)
                                context.screen()).environment()
                                .orElseThrow()
                );
                // The point is already in GUI coordinates, so moveGui is used instead of move,
                // which would convert it again.
                moveGui(point[0], point[1]);
                boolean handled = click(0);
                done(
                        step,
                        Map.of("handled", handled)
                );
            }
            case DRAG -> {
                // Arguments are start x, start y, end x, end y and a frame count. The first call
                // presses at the start point and returns without moving.
                if (progress == 0) {
                    move(number(args, 0), number(args, 1));
                    require(
                            press(
                                    Objects.requireNonNull(
                                            context.screen()
                                    ),
                                    0
                            ),
                            "Drag press was not handled"
                    );
                    progress++;
                    return;
                }
                // The release must go to the screen that received the press, so a screen swap
                // mid-drag is a failure.
                require(
                        context.screen() == heldMouseScreen,
                        "Screen changed during a held drag"
                );
                int frames = integer(args, 4);
                // With frames=4, later calls use fractions 0.25, 0.5, 0.75 and 1.0. The call at
                // progress 4 then releases, so the drag takes frames+1 step frames in total;
                // frames=0 gives an infinite ratio that min clamps to 1.
                double fraction = Math.min(
                        1.0D,
                        (double) progress / frames
                );
                double oldX = cursorX;
                double oldY = cursorY;
                move(
                        number(args, 0)
                                + (number(args, 2)
                                        - number(args, 0))
                                        * fraction,
                        number(args, 1)
                                + (number(args, 3)
                                        - number(args, 1))
                                        * fraction
                );
                // Drag deltas are measured from the cursor position before this move.
                require(
                        context.screen().mouseDragged(
                                mouse(0),
                                cursorX - oldX,
                                cursorY - oldY
                        ),
                        "Drag was not handled"
                );
                if (progress++ >= frames) {
                    releaseMouse();
                    done(
                            step,
                            Map.of("handled", true)
                    );
                }
            }
            case SCROLL -> {
                // Arguments 2 and 3 are passed as the two scroll amounts at the moved cursor.
                move(number(args, 0), number(args, 1));
                require(
                        context.screen().mouseScrolled(
                                cursorX,
                                cursorY,
                                number(args, 2),
                                number(args, 3)
                        ),
                        "Scroll was not handled"
                );
                done(
                        step,
                        Map.of("handled", true)
                );
            }
            case KEY -> {
                // Arguments 0 and 1 fill the event's first and last fields, with 0 between them.
                KeyEvent event = new KeyEvent(
                        integer(args, 0),
                        0,
                        integer(args, 1)
                );
                Screen target = Objects.requireNonNull(
                        context.screen(),
                        "No screen for key input"
                );
                // The release is sent even when the press is unhandled or throws, so no key is
                // left down.
                try {
                    require(
                            target.keyPressed(event),
                            "Key press was not handled"
                    );
                } finally {
                    target.keyReleased(event);
                }
                done(
                        step,
                        Map.of("handled", true)
                );
            }
            // Each code point is sent as its own character event; the first unhandled one throws
            // after the earlier ones have already been delivered.
            case TYPE -> {
                ((String) args.getFirst()).codePoints()
                        .forEach(codepoint -> require(
                                context.screen().charTyped(
                                        new CharacterEvent(
                                                codepoint
                                        )
                                ),
                                "Character input was not handled"
                        ));
                done(
                        step,
                        Map.of("handled", true)
                );
            }
            case WAIT -> {
                // With 3 frames, done is called on the third call with frames=3; a value of 0 or
                // less completes on the first call with frames=1.
                if (++progress >= integer(args, 0)) {
                    done(
                            step,
                            Map.of("frames", progress)
                    );
                }
            }
            case TIME -> {
                // Sets an absolute animation time; setClock rejects negative and non-finite
                // values.
                setClock(number(args, 0));
                done(step, Map.of());
            }
            case ADVANCE -> {
                // Arguments are a frame count and a time delta: count 2 with delta 0.5 from 1.0
                // gives 1.5, then 2.0, and done on the third call.
                if (progress++ < integer(args, 0)) {
                    setClock(
                            clock + number(args, 1)
                    );
                } else {
                    done(
                            step,
                            Map.of(
                                    "frames",
                                    integer(args, 0)
                            )
                    );
                }
            }
            case ASSERT -> {
                boolean success;
                try {
                    success = step.assertion().test(
                            context
                    );
                } catch (RuntimeException
                        | AssertionError error) {
                    // A throwing assertion is recorded as failed with its text before it is
                    // rethrown, so the report keeps it.
                    assertions.add(
                            assertion(
                                    step,
                                    false,
                                    Map.of(
                                            "error",
                                            error.toString()
                                    )
                            )
                    );
                    throw error;
                }
                assertions.add(
                        assertion(
                                step,
                                success,
                                Map.of()
                        )
                );
                // A false result is recorded first, then turned into a failure here.
                require(
                        success,
                        "Assertion failed: " + step.label()
                );
                done(step, Map.of());
            }
            // Completes asynchronously: done is called from the readback callback, not here.
            case PIXEL, CHECKPOINT ->
                    screenshot(client, step);
            case VIDEO_START -> {
                // An fps of 0 means the request's default rate.
                int fps = integer(args, 0) == 0
                        ? request.videoFps
                        : integer(args, 0);
                try {
                    video = UiVideoRecorder.start(
                            directory.resolve("videos"),
                            scenarioFolder() + "_"
                                    + step.label(),
                            fps,
                            request.videoMaxFrames,
                            request.ffmpegExecutable
                    );
                } catch (IOException error) {
                    throw new IllegalStateException(
                            "Could not start video",
                            error
                    );
                }
                done(
                        step,
                        Map.of("fps", fps)
                );
            }
            case VIDEO_STOP -> {
                // The first call stops the recorder and keeps its encoding future; later calls
                // return until it completes.
                if (encoding == null) {
                    require(
                            video != null,
                            "No active video"
                    );
                    encoding = video.stop();
                    video = null;
                }
                if (!encoding.isDone()) {
                    return;
                }
                UiVideoRecorder.Result recorded =
                        encoding.join();
                encoding = null;
                // The result is stored before require, so a failed video still appears in the
                // report.
                videos.add(recorded);
                require(
                        recorded.success(),
                        "Video failed: "
                                + recorded.error()
                );
                done(
                        step,
                        Map.of(
                                "frames",
                                recorded.frameCount()
                        )
                );
            }
        }
    }

    /**
     * Starts an asynchronous screenshot and holds stepping through the readback flag. The step and
     * scenario state is captured now because the callback may run later.
     */
    private void screenshot(
            Minecraft client,
            UiTestScenario.Step step
    ) {
        readback = true;
        long serial = ++readbackSerial;
        long capturedFrame = frame;
        double capturedTime = clock;
        int capturedStep = stepIndex;
        int capturedScenario = scenarioIndex;
        // Only PIXEL samples a point, taken from arguments 0 and 1 and converted to GUI
        // coordinates.
        double[] sample = step.kind() == UiTestScenario.Kind.PIXEL
                ? gui(number(step.arguments(), 0), number(step.arguments(), 1))
                : null;
        double guiWidth = context.screen().width;
        double guiHeight = context.screen().height;
        // Files go to checkpoints/<scenario folder>/ with a three-digit step prefix, e.g. step 7
        // becomes "007_<label>.png".
        Path output = directory.resolve("checkpoints")
                .resolve(scenarioFolder()).resolve(
                        String.format("%03d_%s.png", capturedStep, UiScenarioGeometry.filename(step.label()))
                );
        UiScenarioScreenshot.capture(client, step, sample, guiWidth, guiHeight, output,
                capturedFrame, capturedTime,
                () -> !finished && !ending && opened && capturedScenario == scenarioIndex
                        && capturedStep == stepIndex,
                outcome -> {
                    try {
                        // A skipped capture releases the readback flag in the finally block but
                        // does not complete the step.
                        if (outcome.skipped()) return;
                        if (outcome.error() != null) {
                            fail(client, outcome.error());
                            return;
                        }
                        if (outcome.checkpoint() != null) checkpoints.add(outcome.checkpoint());
                        if (outcome.assertion() != null) {
                            assertions.add(outcome.assertion());
                            require(Boolean.TRUE.equals(outcome.assertion().get("success")),
                                    "Pixel assertion failed: " + step.label());
                        }
                        done(step, Map.of("capturedFrame", capturedFrame,
                                "capturedAnimationTimeSeconds", capturedTime));
                    } catch (RuntimeException | AssertionError error) {
                        fail(client, error);
                    } finally {
                        // Only the most recent readback may release the flag.
                        if (serial == readbackSerial) readback = false;
                    }
                });
    }

    private void move(double x, double y) {
        double[] point = gui(x, y);
        moveGui(point[0], point[1]);
    }

    /**
     * Converts scenario coordinates to GUI coordinates for the current screen, checking the DESIGN
     * rule again because the screen may have changed since the fixture opened.
     */
    private double[] gui(double x, double y) {
        Objects.requireNonNull(
                context.screen(),
                "No screen for coordinate input"
        );
        if (selected.get(scenarioIndex).scenario().coordinates()
                == UiTestScenario.Coordinates.DESIGN
                && !(context.screen()
                        instanceof ManagedGuiScreen)) {
            throw new IllegalStateException(
                    "DESIGN coordinates require a current managed screen; use GUI for generic navigation"
            );
        }
        return UiScenarioGeometry.gui(
                x,
                y,
                selected.get(scenarioIndex).scenario().coordinates(),
                context.screen().width,
                context.screen().height,
                context.screen() instanceof
                        ManagedGuiScreen managed
                        ? managed.environment().orElseThrow()
                        : null
        );
    }

    /**
     * Stores the cursor that later mouse, scroll and drag events reuse, places the pointer using
     * the GUI and window sizes, then notifies the screen.
     */
    private void moveGui(double x, double y) {
        cursorX = x;
        cursorY = y;
        Window window = Minecraft.getInstance().getWindow();
        UiScenarioPointer.positionGui(
                x,
                y,
                context.screen().width,
                context.screen().height,
                window.getScreenWidth(),
                window.getScreenHeight()
        );
        context.screen().mouseMoved(x, y);
    }

    /**
     * Builds a button event at the stored cursor, with modifiers 0.
     */
    private MouseButtonEvent mouse(int button) {
        return new MouseButtonEvent(
                cursorX,
                cursorY,
                new MouseButtonInfo(
                        button,
                        0
                )
        );
    }

    /**
     * The release runs in finally, so a throwing mouseClicked does not leave the button held.
     */
    private boolean click(int button) {
        Screen target = Objects.requireNonNull(
                context.screen(),
                "No screen for click input"
        );
        try {
            return press(target, button);
        } finally {
            releaseMouse();
        }
    }

    /**
     * The screen and button are recorded before mouseClicked, so releaseMouse targets the same
     * screen even if the click changes the current one.
     */
    private boolean press(
            Screen target,
            int button
    ) {
        heldMouseScreen = target;
        heldMouseButton = button;
        return target.mouseClicked(
                mouse(button),
                false
        );
    }

    /**
     * The held screen is cleared before the release is sent, so a second call, or a throwing
     * release, sends nothing more.
     */
    private void releaseMouse() {
        Screen target = heldMouseScreen;
        heldMouseScreen = null;
        if (target != null) {
            target.mouseReleased(
                    mouse(heldMouseButton)
            );
        }
    }

    /**
     * Only finite, non-negative times are accepted. The system property is updated together with
     * the field, keeping the two in step.
     */
    private void setClock(double value) {
        require(
                Double.isFinite(value) && value >= 0.0D,
                "Invalid animation time"
        );
        clock = value;
        System.setProperty(
                CLOCK,
                Double.toString(value)
        );
    }

    /**
     * Records the finished step at the current frame and clock, then advances stepIndex, resets
     * progress and restarts the step timer.
     */
    private void done(
            UiTestScenario.Step step,
            Map<String, Object> details
    ) {
        steps.add(
                UiScenarioReport.step(
                        stepIndex,
                        step,
                        frame,
                        clock,
                        details
                )
        );
        stepIndex++;
        progress = 0;
        stepStarted = System.nanoTime();
    }

    private Map<String, Object> assertion(
            UiTestScenario.Step step,
            boolean success,
            Map<String, Object> details
    ) {
        return UiScenarioReport.assertion(
                step.label(),
                success,
                frame,
                clock,
                details
        );
    }

    private void fail(
            Minecraft client,
            Throwable error
    ) {
        // Only the first failure of a scenario counts; later ones, such as late readback errors,
        // are ignored once ending.
        if (ending || finished) {
            return;
        }
        try {
            releaseMouse();
        } catch (RuntimeException
                | AssertionError cleanup) {
            // A cleanup exception identical to the original cannot be suppressed onto itself,
            // since addSuppressed rejects self-suppression.
            if (cleanup != error) {
                error.addSuppressed(cleanup);
            }
        }
        result.put("success", false);
        // The message is used if present; otherwise the class name is, so the error text is never
        // null.
        result.put(
                "error",
                error.getMessage() == null
                        ? error.getClass().getName()
                        : error.getMessage()
        );
        steps.add(
                Map.of(
                        "index",
                        stepIndex,
                        "action",
                        "FAILED",
                        "success",
                        false,
                        "frame",
                        frame,
                        "animationTimeSeconds",
                        clock,
                        "error",
                        result.get("error")
                )
        );
        ending = true;
        endingStarted = System.nanoTime();
        // The recorder is stopped so encoding can complete; afterRender keeps retrying
        // finishScenarioWhenVideoReady until it does or the cleanup timeout fires.
        if (video != null) {
            encoding = video.stop();
            video = null;
        }
        finishScenarioWhenVideoReady(client);
    }

    /**
     * Returns while encoding is still running. Otherwise, a failed or throwing encoding marks the
     * scenario failed, and the result is then stored.
     */
    private void finishScenarioWhenVideoReady(
            Minecraft client
    ) {
        if (encoding != null) {
            if (!encoding.isDone()) {
                return;
            }
            try {
                UiVideoRecorder.Result recorded =
                        encoding.join();
                videos.add(recorded);
                if (!recorded.success()) {
                    result.put("success", false);
                    result.put(
                            "error",
                            recorded.error()
                    );
                }
            } catch (RuntimeException error) {
                result.put("success", false);
                result.put(
                        "error",
                        error.toString()
                );
            }
            encoding = null;
        }
        UiScenarioReport.histories(
                result,
                steps,
                assertions,
                checkpoints,
                videos
        );
        results.add(result);
        // Clearing opened lets the next tick open the next scenario; ending stays set until that
        // tick resets it.
        scenarioIndex++;
        opened = false;
        readback = false;
        UiScenarioPointer.clear();
        client.setScreen(session.catalog());
    }

    /**
     * Records the stuck scenario with cleanupTimedOut and ends the whole run rather than moving on
     * to the next scenario.
     */
    private void finishAfterCleanupTimeout(
            Minecraft client
    ) {
        String error =
                "Video cleanup exceeded 150 seconds after scenario failure";
        if (result != null && opened) {
            result.put("success", false);
            result.put("error", error);
            result.put("cleanupTimedOut", true);
            UiScenarioReport.histories(
                    result,
                    steps,
                    assertions,
                    checkpoints,
                    videos
            );
            results.add(result);
        }
        finish(client, error);
    }

    private void finish(
            Minecraft client,
            String error
    ) {
        // finish is idempotent; later calls neither rewrite the report nor stop the client again.
        if (finished) {
            return;
        }
        finished = true;
        UiScenarioPointer.clear();
        if (previousClock == null) {
            System.clearProperty(CLOCK);
        } else {
            System.setProperty(
                    CLOCK,
                    previousClock
            );
        }
        try {
            UiScenarioReport.write(
                    directory,
                    request,
                    plan,
                    results,
                    error
            );
        } catch (Exception reportError) {
            RenderLibUiTestClient.LOGGER.error(
                    "Could not write UI scenario report",
                    reportError
            );
        }
        client.stop();
    }

    /**
     * Appends the label's hash in hex to the sanitized label, so labels that sanitize alike
     * usually get distinct folders; a hash of -1 gives "ffffffff".
     */
    private String scenarioFolder() {
        String label = selected
                .get(scenarioIndex)
                .label();
        return UiScenarioGeometry.filename(label)
                + "_"
                + Integer.toHexString(
                        label.hashCode()
                );
    }

    /**
     * Reads the client's overlay through a mixin accessor; a non-null overlay holds back both tick
     * and afterRender.
     */
    private static boolean overlay(
            Minecraft client
    ) {
        return ((MinecraftOverlayAccessor)
                client).renderlibUiTest$getOverlay()
                != null;
    }

    private static double number(
            List<Object> arguments,
            int index
    ) {
        return ((Number)
                arguments.get(index)).doubleValue();
    }

    /**
     * intValue truncates toward zero, so 2.9 gives 2.
     */
    private static int integer(
            List<Object> arguments,
            int index
    ) {
        return ((Number)
                arguments.get(index)).intValue();
    }

    /**
     * The IllegalStateException thrown here is caught in afterRender or in the readback callback
     * and becomes a scenario failure through fail.
     */
    private static void require(
            boolean success,
            String error
    ) {
        if (!success) {
            throw new IllegalStateException(error);
        }
    }
}
