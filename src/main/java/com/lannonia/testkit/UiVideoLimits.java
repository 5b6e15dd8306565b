/*
 * Holds fixed ceilings for recording and checks three things: the configuration, frame dimensions
 * against a cumulative PNG disk budget, and labels turned into file names.
 */
package com.lannonia.testkit;

import java.util.Locale;

/** Validates untrusted recording input before files or subprocesses are touched. */
final class UiVideoLimits {
    static final int MAX_FRAMES = 1_800;
    static final int MAX_FPS = 120;
    static final int MAX_DIMENSION = 8_192;
    static final long MAX_PIXELS = 33_554_432L;
    static final long MAX_PNG_BYTES = 4L << 30;

    private UiVideoLimits() { }

    /** The FFmpeg token must be a nonblank executable name or path without NUL characters. */
    static void validateConfiguration(int fps, int maxFrames, String ffmpeg) {
        if (fps < 1 || fps > MAX_FPS) throw new IllegalArgumentException("Video FPS must be between 1 and " + MAX_FPS);
        if (maxFrames < 1 || maxFrames > MAX_FRAMES) throw new IllegalArgumentException("Video frame limit must be between 1 and " + MAX_FRAMES);
        if (ffmpeg == null || ffmpeg.isBlank() || ffmpeg.indexOf('\0') >= 0)
            throw new IllegalArgumentException("An FFmpeg executable name or path is required");
    }

    /** Estimates a worst-case PNG size from the raw pixels, filter padding and a constant metadata allowance. */
    static long reservePngBytes(int width, int height, long reservedBytes) {
        if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION
                || (long) width * height > MAX_PIXELS)
            throw new IllegalArgumentException("Video dimensions exceed the 8192-axis / 32-Mpixel limit");
        // Example: 1280x720 gives raw 3,686,400, plus 36,864, 11,520 and 65,536, for a cost of
        // 3,800,320 bytes.
        long raw = (long) width * height * 4L;
        long cost = raw + raw / 100L + height * 16L + 65_536L;
        // Comparing reservedBytes with the budget minus cost avoids overflowing the sum of the
        // two.
        if (reservedBytes < 0L || reservedBytes > MAX_PNG_BYTES - cost)
            throw new IllegalStateException("Video PNG cache would exceed its 4-GiB admission budget");
        return cost;
    }

    static String filename(String label) {
        if (label == null || label.isBlank()) throw new IllegalArgumentException("A recording label is required");
        // Each run of disallowed characters becomes one underscore, so 'My clip!.mp4' becomes
        // 'My_clip_.mp4'.
        String safe = label.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (safe.length() > 100) safe = safe.substring(0, 100);
        // Dots are stripped after truncation, so a cut at 100 characters cannot leave a trailing
        // dot.
        safe = safe.replaceAll("^[.]+|[.]+$", "");
        if (safe.isBlank()) throw new IllegalArgumentException("Recording label has no filename characters");
        String stem = safe.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        // A name whose part before the first dot is a reserved Windows device name gets a prefix,
        // so 'con.txt' becomes 'recording_con.txt'.
        if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) safe = "recording_" + safe;
        return safe;
    }
}
