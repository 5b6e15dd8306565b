/*
 * Reports readiness once the rendered viewport has matched the requested width, height and scale
 * on two consecutive frames; scale 0 accepts any positive scale, and any mismatch resets the
 * count.
 */
package com.lannonia.testkit;

final class UiViewportReadiness {
    private final int width;
    private final int height;
    private final int scale;
    private int stableFrames;

    UiViewportReadiness(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    boolean afterRenderedFrame(int actualWidth, int actualHeight, double actualScale) {
        boolean matches = actualWidth == width && actualHeight == height
                && (scale == 0 ? actualScale > 0 : actualScale == scale);
        stableFrames = matches ? stableFrames + 1 : 0;
        return stableFrames >= 2;
    }
}
