package com.lannonia.testkit;

/**
 * Tracks only the most recently requested screenshot callback. Cancelling it, or letting its
 * deadline expire, retires the current token.
 */
final class UiCaptureReadback {
    /**
     * Deadline in nanoseconds; the int-to-long multiply keeps 300 s (3e11 ns) from overflowing.
     */
    private final long budget;
    private long token;
    private long start;
    private boolean active;

    UiCaptureReadback(int seconds) {
        if (seconds < 1 || seconds > 300) {
            throw new IllegalArgumentException("Screenshot readback deadline must be between 1 and 300 seconds");
        }
        budget = seconds * 1_000_000_000L;
    }

    long begin(long now) {
        start = now;
        active = true;
        // Pre-increment, so every begin hands out a token no earlier call returned.
        return ++token;
    }

    boolean expire(long now) {
        if (!active || now - start < budget) {
            return false;
        }
        cancel();
        return true;
    }

    boolean current(long candidate) {
        return active && candidate == token;
    }

    void cancel() {
        active = false;
        // Advancing the token makes current() reject any callback still holding the old value.
        token++;
    }
}
