package com.lannonia.testkit;

/** Expires once the configured number of seconds has passed since the start time. */
final class UiSessionDeadline {
    private final long start;
    private final long budget;

    UiSessionDeadline(long start, int seconds) {
        if (seconds < 1 || seconds > 3_600) {
            throw new IllegalArgumentException("UI startup deadline must be between 1 and 3600 seconds");
        }
        this.start = start;
        // 3600 s is 3.6e12 ns; the long multiply avoids int overflow.
        budget = seconds * 1_000_000_000L;
    }

    /**
     * Expires exactly when the elapsed time reaches the budget.
     */
    boolean expired(long now) { return now - start >= budget; }
}
