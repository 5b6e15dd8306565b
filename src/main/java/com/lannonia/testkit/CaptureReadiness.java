/*
 * Decides frame by frame whether an opened fixture may be captured. First a minimum number of
 * rendered frames must pass, then failed first asset publications end the wait at once, and
 * pending ones are waited on until 30 seconds after opening.
 */
package com.lannonia.testkit;

final class CaptureReadiness {
    static final long ASSET_TIMEOUT_NANOS = 30_000_000_000L;

    enum Status {
        SETTLING,
        ASSETS_PENDING,
        READY,
        ASSET_FAILED,
        ASSET_TIMEOUT
    }

    private final int requiredFrames;
    private final long openedAtNanos;
    private int renderedFrames;

    CaptureReadiness(int requiredFrames, long openedAtNanos) {
        // A settle count of 0 or less behaves like 1, so at least one rendered frame is always
        // required.
        this.requiredFrames = Math.max(1, requiredFrames);
        this.openedAtNanos = openedAtNanos;
    }

    Status afterRenderedFrame(long nowNanos, int pendingAssets, int failedAssets) {
        renderedFrames++;
        if (renderedFrames < requiredFrames) {
            return Status.SETTLING;
        }
        // Failures are checked before pending counts, so a failure ends the wait even while other
        // assets are still pending.
        if (failedAssets > 0) {
            return Status.ASSET_FAILED;
        }
        if (pendingAssets == 0) {
            return Status.READY;
        }
        // For example, a fixture opened at 0 that still has 2 pending assets at 30_000_000_000 ns
        // gets ASSET_TIMEOUT; one nanosecond earlier it gets ASSETS_PENDING.
        return nowNanos - openedAtNanos >= ASSET_TIMEOUT_NANOS
                ? Status.ASSET_TIMEOUT
                : Status.ASSETS_PENDING;
    }

    int renderedFrames() {
        return renderedFrames;
    }
}
