/*
 * Checks video settings and name limits, the MP4 box reader against a clip made by the ffmpeg
 * command, and the frame recorder. Frames are transparent ARGB images written as PNG. The reader
 * is also given hand-built files of raw box words to make it fail. The recorder tests pass lambda
 * encoders that throw, return null or write a small file. They then read the outcome from the
 * future returned by stop.
 */
package com.lannonia.testkit;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Video limits, the MP4 reader and the recorder. */
class UiVideoTest {
    @TempDir
    Path folder;

    /**
     * Each frame wraps a new transparent image of the given size; close has nothing to release.
     */
    private static UiVideoRecorder.FrameImage image(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        return new UiVideoRecorder.FrameImage() {
            @Override public int width() { return width; }
            @Override public int height() { return height; }
            @Override public void write(Path output) throws IOException { ImageIO.write(image, "png", output.toFile()); }
            @Override public void close() { }
        };
    }

    private static boolean capture(UiVideoRecorder recorder, int width, int height) throws InterruptedException {
        // The source hands over a frame at once, but the recorder finishes it while busy, so the
        // helper polls every 5 ms until it is idle. The next capture then sees the recorder's
        // settled state.
        boolean accepted = recorder.captureFrame(width, height, 0.0, callback -> callback.accept(image(width, height)));
        while (recorder.busy()) {
            Thread.sleep(5);
        }
        return accepted;
    }

    @Test
    void limitsRejectBadSettingsSizesAndNames() {
        // Frame rate must be 1 to 120, duration at most 1800, and the tool name non-blank and free
        // of NUL characters.
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.validateConfiguration(0, 1, "ffmpeg"));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.validateConfiguration(121, 1, "ffmpeg"));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.validateConfiguration(30, 1_801, "ffmpeg"));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.validateConfiguration(30, 1, " "));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.validateConfiguration(30, 1, "ff\0mpeg"));
        // A 1280x720 frame with nothing reserved yet reserves 3_800_320 bytes. Width is capped at
        // 8192 and height at 4096, and a third argument already at MAX_PNG_BYTES throws
        // IllegalStateException.
        assertEquals(3_800_320L, UiVideoLimits.reservePngBytes(1280, 720, 0));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.reservePngBytes(8_193, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.reservePngBytes(8_192, 4_097, 0));
        assertThrows(IllegalStateException.class, () -> UiVideoLimits.reservePngBytes(1, 1, UiVideoLimits.MAX_PNG_BYTES));
        // " / " collapses to a single underscore, "nul.txt" gains a "recording_" prefix, and long
        // names are cut to 100 characters. Names of only dots, or blank names, are rejected.
        assertEquals("Hover_Press", UiVideoLimits.filename("Hover / Press"));
        assertEquals("recording_nul.txt", UiVideoLimits.filename("nul.txt"));
        assertEquals(100, UiVideoLimits.filename("a".repeat(150)).length());
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.filename("..."));
        assertThrows(IllegalArgumentException.class, () -> UiVideoLimits.filename(" "));
    }

    @Test
    void mp4ReaderChecksARealFfmpegFileAndRejectsMalformedBoxes() throws Exception {
        Path frames = Files.createDirectories(folder.resolve("frames"));
        for (int index = 0; index < 3; index++) {
            image(6, 4).write(frames.resolve("frame-%06d.png".formatted(index)));
        }
        // Three 6x4 frames at 10 fps should give a 0.3 s avc1 clip. Duration and fps are rounded
        // to three decimals first, since the reader returns doubles.
        var info = UiVideoEncoder.encode("ffmpeg", frames, folder.resolve("clip.mp4"), 10, 3);
        assertEquals(new UiVideoContainer.Info(6, 4, 3, 0.3, 10.0, "avc1"),
                new UiVideoContainer.Info(info.width(), info.height(), info.frameCount(),
                        Math.round(info.durationSeconds() * 1000) / 1000.0, Math.round(info.fps() * 1000) / 1000.0,
                        info.codec()));
        // A second encode to the same existing clip.mp4 must fail with IOException.
        assertThrows(IOException.class, () -> UiVideoEncoder.encode("ffmpeg", frames, folder.resolve("clip.mp4"), 10, 3));

        // An empty file holds not even one box header.
        assertThrows(IOException.class, () -> UiVideoContainer.inspect(box(folder.resolve("empty.mp4"), new int[0])));
        // A box of 4 bytes is shorter than its own header; one of 64 overruns the 8-byte file.
        assertThrows(IOException.class, () -> UiVideoContainer.inspect(box(folder.resolve("short.mp4"), 4, FREE)));
        assertThrows(IOException.class, () -> UiVideoContainer.inspect(box(folder.resolve("long.mp4"), 64, FREE)));
        // Each pair is a box size and the moov type, with sizes 80, 72, ..., 8. Every box covers
        // its own 8-byte header plus all inner boxes, and the outermost spans the whole 80-byte
        // file, so only the depth can fail.
        int[] nested = new int[20];
        for (int depth = 0; depth < 10; depth++) {
            nested[2 * depth] = 80 - 8 * depth;
            nested[2 * depth + 1] = MOOV;
        }
        // Nine levels of moov pass, the tenth is past the reader's nesting limit.
        assertEquals("MP4 metadata nesting exceeds the reader limit", assertThrows(IOException.class,
                () -> UiVideoContainer.inspect(box(folder.resolve("deep.mp4"), nested))).getMessage());
    }

    private static final int FREE = 0x66726565;
    private static final int MOOV = 0x6d6f6f76;

    /** Writes the given big-endian words: box sizes and four-character types. */
    private static Path box(Path file, int... words) throws IOException {
        // writeInt writes big-endian, the byte order MP4 box headers use, and mode "rw" creates
        // the file when absent.
        try (RandomAccessFile output = new RandomAccessFile(file.toFile(), "rw")) {
            for (int word : words) {
                output.writeInt(word);
            }
        }
        return file;
    }

    @Test
    void recorderStopsAtItsLimitsAndKeepsFramesWhenEncodingFails() throws Exception {
        // The limit is two frames, and the encoder always throws.
        var limited = UiVideoRecorder.create(folder, "limited", 30, 2, (frames, video, count) -> {
            throw new IOException("encoder broke");
        });
        assertTrue(capture(limited, 4, 4));
        assertTrue(capture(limited, 4, 4));
        // The third frame is refused at the limit. stop then reports both the limit and the
        // encoder error, and still keeps the two PNG frames on disk.
        assertFalse(capture(limited, 4, 4));
        var failed = limited.stop().get(10, TimeUnit.SECONDS);
        assertFalse(failed.success());
        assertTrue(failed.error().contains("Video frame limit reached: 2") && failed.error().contains("encoder broke"),
                failed.error());
        assertEquals(2, failed.frames().size());
        assertTrue(failed.frames().stream().allMatch(frame -> Files.isRegularFile(Path.of(frame.file()))));

        // After a 4x4 frame, a 6x4 frame is refused, and the stop result names the viewport
        // change.
        var resized = UiVideoRecorder.create(folder, "resized", 30, 5, (frames, video, count) -> null);
        assertTrue(capture(resized, 4, 4));
        assertFalse(capture(resized, 6, 4));
        assertTrue(resized.stop().get(10, TimeUnit.SECONDS).error().contains("viewport changed"));

        // The encoder writes a small file and returns fixed info, so the result's width of 6 comes
        // from that info rather than from the 5x3 frame captured.
        var encoded = UiVideoRecorder.create(folder, "encoded", 30, 5, (frames, video, count) -> {
            Files.writeString(video, "mp4");
            return new UiVideoContainer.Info(6, 4, 1, 1 / 30.0, 30, "avc1");
        });
        assertTrue(capture(encoded, 5, 3));
        var result = encoded.stop().get(10, TimeUnit.SECONDS);
        assertTrue(result.success(), result.error());
        assertEquals(6, result.width());
        assertTrue(Files.isRegularFile(Path.of(result.manifest())));
        // A second recorder named "encoded" in the same folder is refused with IOException.
        assertThrows(IOException.class, () -> UiVideoRecorder.create(folder, "encoded", 30, 5, (frames, video, count) -> null));
    }
}
