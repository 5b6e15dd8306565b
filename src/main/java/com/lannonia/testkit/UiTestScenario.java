/*
 * Lets tests describe a UI run as an ordered list of input, timing, assertion, checkpoint and
 * recording steps, each validated as it is added. The builder checks every argument's range when
 * the step is appended, and it tracks checkpoint labels and whether a video is open. build then
 * enforces the rules for the whole scenario before freezing the list. The finished scenario
 * exposes only its coordinate space, its steps and its timeout, and only to code in the same
 * package.
 */
package com.lannonia.testkit;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** A bounded, replayable sequence of real UI inputs and assertions. */
public final class UiTestScenario {
    public enum Coordinates { DESIGN, GUI }
    enum Kind { MOVE, CLICK, CLICK_COMPONENT, DRAG, SCROLL, KEY, TYPE, WAIT, TIME, ADVANCE, ASSERT, PIXEL, CHECKPOINT,
        VIDEO_START, VIDEO_STOP }
    /**
     * Only ASSERT steps carry a predicate. Every other kind has a null assertion and keeps its
     * values in arguments, in the order its builder method passes them.
     */
    record Step(Kind kind, String label, List<Object> arguments, Predicate<UiTestContext> assertion) { }

    private final Coordinates coordinates;
    private final List<Step> steps;
    private final int timeoutSeconds;

    private UiTestScenario(Builder builder) {
        // List.copyOf freezes the steps, so later calls on the same builder cannot change a
        // scenario that is already built.
        coordinates = builder.coordinates; steps = List.copyOf(builder.steps); timeoutSeconds = builder.timeoutSeconds;
    }

    public static Builder builder() { return new Builder(); }
    Coordinates coordinates() { return coordinates; }
    List<Step> steps() { return steps; }
    int timeoutSeconds() { return timeoutSeconds; }

    public static final class Builder {
        private Coordinates coordinates = Coordinates.DESIGN;
        private final List<Step> steps = new ArrayList<>();
        /**
         * Checkpoint labels are compared after trimming, so ' a ' and 'a' count as duplicates.
         */
        private final Set<String> checkpointLabels = new HashSet<>();
        private int timeoutSeconds = 120;
        /**
         * True between startVideo and stopVideo. It allows only one open video at a time and
         * forces an explicit stop before build.
         */
        private boolean videoOpen;

        private Builder() { }
        public Builder coordinates(Coordinates value) { coordinates = Objects.requireNonNull(value); return this; }
        public Builder timeoutSeconds(int value) { range(value, 1, 600, "timeoutSeconds"); timeoutSeconds = value; return this; }
        public Builder mouseMove(double x, double y) { point(x, y); return add(Kind.MOVE, "mouseMove", x, y); }
        public Builder click(double x, double y, int button) {
            point(x, y); range(button, 0, 7, "button"); return add(Kind.CLICK, "click", x, y, button);
        }
        /**
         * The component ID is trimmed and held to 1..160 characters like a label, then stored as
         * the only argument.
         */
        public Builder clickComponent(String componentId) { return add(Kind.CLICK_COMPONENT, "clickComponent", label(componentId)); }
        public Builder drag(double fromX, double fromY, double toX, double toY, int frames) {
            point(fromX, fromY); point(toX, toY); range(frames, 1, 10_000, "frames");
            return add(Kind.DRAG, "drag", fromX, fromY, toX, toY, frames);
        }
        public Builder scroll(double x, double y, double horizontal, double vertical) {
            point(x, y); finite(horizontal); finite(vertical); return add(Kind.SCROLL, "scroll", x, y, horizontal, vertical);
        }
        /**
         * Key code and modifiers are passed through without any range check.
         */
        public Builder key(int keyCode, int modifiers) { return add(Kind.KEY, "key", keyCode, modifiers); }
        public Builder type(String text) {
            Objects.requireNonNull(text);
            // Length counts UTF-16 units, so a character outside the Basic Multilingual Plane uses
            // two of the 16384.
            if (text.isEmpty() || text.length() > 16_384) throw new IllegalArgumentException("Text must contain 1..16384 UTF-16 units");
            return add(Kind.TYPE, "type", text);
        }
        public Builder waitFrames(int frames) { range(frames, 1, 10_000, "frames"); return add(Kind.WAIT, "waitFrames", frames); }
        public Builder animationTime(double seconds) {
            finite(seconds); if (seconds < 0.0) throw new IllegalArgumentException("Negative animation time");
            return add(Kind.TIME, "animationTime", seconds);
        }
        public Builder advanceFrames(int frames, double secondsPerFrame) {
            range(frames, 1, 10_000, "frames"); finite(secondsPerFrame);
            // Example: advanceFrames(10, 0.5) passes, while advanceFrames(10, 0.0) is rejected
            // because the lower bound is exclusive.
            if (secondsPerFrame <= 0.0 || secondsPerFrame > 60.0) throw new IllegalArgumentException("secondsPerFrame must be in (0,60]");
            return add(Kind.ADVANCE, "advanceFrames", frames, secondsPerFrame);
        }
        public Builder assertThat(String label, Predicate<UiTestContext> assertion) {
            steps.add(new Step(Kind.ASSERT, label(label), List.of(), Objects.requireNonNull(assertion)));
            return this;
        }

        /** Asserts that the pixel at the given point matches the expected color within the tolerance. */
        public Builder assertPixel(String label, double x, double y, RenderColor expected,
                int tolerance) {
            point(x, y); range(tolerance, 0, 255, "tolerance");
            // The step holds x, y, the packed ARGB color and the tolerance, with the caller's
            // label as the step label.
            return add(Kind.PIXEL, label(label), x, y, Objects.requireNonNull(expected).argb(), tolerance);
        }

        public Builder checkpoint(String label) {
            String checked = label(label); if (!checkpointLabels.add(checked)) throw new IllegalArgumentException("Duplicate checkpoint label: " + checked);
            return add(Kind.CHECKPOINT, checked);
        }

        /** Stops must be explicit; only one video may be open at a time. */
        public Builder startVideo(String label) {
            if (videoOpen) throw new IllegalStateException("A video is already open"); videoOpen = true;
            // Stores 0 as the fps argument, whereas the overload below checks and stores an
            // explicit 1..MAX_FPS rate.
            return add(Kind.VIDEO_START, label(label), 0);
        }

        public Builder startVideo(String label, int fps) {
            range(fps, 1, UiVideoLimits.MAX_FPS, "fps");
            if (videoOpen) throw new IllegalStateException("A video is already open"); videoOpen = true;
            return add(Kind.VIDEO_START, label(label), fps);
        }

        public Builder stopVideo() {
            if (!videoOpen) throw new IllegalStateException("No video is open"); videoOpen = false;
            return add(Kind.VIDEO_STOP, "stopVideo");
        }

        public UiTestScenario build() {
            // A scenario needs 1 to 1000 steps, no open video, and at least one ASSERT or PIXEL
            // step. Checkpoints and inputs alone are not enough.
            if (steps.isEmpty() || steps.size() > 1_000) throw new IllegalArgumentException("Scenario requires 1..1000 steps");
            if (videoOpen) throw new IllegalStateException("A scenario must explicitly stop its video");
            if (steps.stream().noneMatch(step -> step.kind == Kind.ASSERT || step.kind == Kind.PIXEL))
                throw new IllegalArgumentException("Scenario requires an explicit assertion");
            return new UiTestScenario(this);
        }

        private Builder add(Kind kind, String label, Object... arguments) {
            steps.add(new Step(kind, label, List.of(arguments), null)); return this;
        }
        /**
         * Returns the trimmed text, and the length limits apply after trimming, so '   ' fails and
         * ' ok ' becomes 'ok'.
         */
        private static String label(String value) {
            value = Objects.requireNonNull(value).trim();
            if (value.isEmpty() || value.length() > 160) throw new IllegalArgumentException("Label must contain 1..160 characters");
            return value;
        }
        private static void point(double x, double y) { finite(x); finite(y); }
        private static void finite(double value) { if (!Double.isFinite(value)) throw new IllegalArgumentException("Expected a finite number"); }
        /**
         * Both bounds are inclusive: range(600, 1, 600, ...) passes and 601 fails.
         */
        private static void range(int value, int minimum, int maximum, String name) {
            if (value < minimum || value > maximum) throw new IllegalArgumentException(name + " must be in " + minimum + ".." + maximum);
        }
    }
}
