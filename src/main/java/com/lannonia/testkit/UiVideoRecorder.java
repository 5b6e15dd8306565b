/*
 * records a UI session as numbered PNG frames, then encodes them once into a video and writes a
 * JSON manifest. Only one capture is ever in flight: captureFrame admits it under this object's
 * monitor, arms a readback deadline and asks a FrameSource for the image. readbackComplete hands
 * the image to a single writer thread, which saves the PNG, checks its size and records the Frame.
 * Once recording is off and nothing is pending, beginFinish queues finish on that same writer.
 * finish encodes, compares the encoder's report with the captured frames, writes the manifest,
 * shuts both executors down and completes the future that stop returns.
 */
package com.lannonia.testkit;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Screenshot;

/** captures ui frames and encodes once without pausing the game thread */
public final class UiVideoRecorder implements AutoCloseable {
    /**
     * one saved PNG: its capture index, the path built from the absolute recording root, the
     * caller's animation time, and the instant the capture was admitted
     */
    public record Frame(int index, String file, double animationTimeSeconds,
                        String capturedAt) {}
    /**
     * width and height are the even-rounded encoded size while viewportWidth and viewportHeight
     * are the raw captured size; manifest is null when the manifest file could not be written
     */
    public record Result(boolean success, String error, String manifest,
                         String video, String framesDirectory, int frameCount,
                         int width, int height, int viewportWidth,
                         int viewportHeight, int fps, double durationSeconds,
                         List<Frame> frames, String codec, long pngBytes) {}

    /**
     * throwing from request fails the recording only if this frame is still pending and its image
     * has not arrived; a late or repeated callback is closed and ignored by readbackComplete
     */
    @FunctionalInterface interface FrameSource {
        void request(Consumer<FrameImage> callback) throws Exception;
    }
    /**
     * ownership of an image passes to the recorder with the callback; it is closed after writing
     * or when discarded
     */
    interface FrameImage extends AutoCloseable {
        int width();
        int height();
        void write(Path output) throws IOException;
        @Override void close();
    }
    /**
     * close releases the NativeImage's native memory, so every path through readbackComplete and
     * writeFrame must reach it
     */
    private record NativeFrameImage(NativeImage image) implements FrameImage {
        @Override public int width() { return image.getWidth(); }
        @Override public int height() { return image.getHeight(); }
        @Override public void write(Path output) throws IOException { image.writeToFile(output); }
        @Override public void close() { image.close(); }
    }
    /**
     * the returned Info is checked in finish against the captured size, frame count, fps and
     * duration, so an encoder must report what it actually wrote
     */
    @FunctionalInterface interface Encoder {
        UiVideoContainer.Info encode(Path frames, Path video,
                int frameCount) throws Exception;
    }

    /**
     * after this long without an image the pending frame is abandoned and the recording fails
     */
    private static final long READBACK_TIMEOUT_SECONDS = 30;

    /**
     * the single in-flight capture; received flips once its image arrives so a later timeout or
     * duplicate callback does nothing, and reservedBytes caps the PNG size for this frame
     */
    private static final class Pending {
        final int index;
        final double animationTime;
        final String capturedAt;
        final long reservedBytes;
        ScheduledFuture<?> deadline;
        boolean received;

        Pending(int index, double animationTime, String capturedAt,
                long reservedBytes) {
            this.index = index;
            this.animationTime = animationTime;
            this.capturedAt = capturedAt;
            this.reservedBytes = reservedBytes;
        }
    }

    private final Path framesDirectory;
    private final Path video;
    private final Path manifest;
    private final int fps;
    private final int maxFrames;
    private final Encoder encoder;
    /**
     * one thread with a one-slot queue, so writeFrame and finish run strictly in submission order
     * and never overlap; a further execute while one task runs and one waits is rejected
     */
    private final ThreadPoolExecutor worker;
    /**
     * one timer thread for readback deadlines
     */
    private final ScheduledThreadPoolExecutor deadlines;
    private final CompletableFuture<Result> completion = new CompletableFuture<>();
    private final List<Frame> frames = new ArrayList<>();

    /**
     * false after stop or any failure; no capture is admitted afterwards
     */
    private boolean recording = true;
    /**
     * set once finish has been queued, so finish runs at most once
     */
    private boolean finishing;
    private Pending pending;
    /**
     * stay 0 until the first admitted frame, then fix the viewport for the rest of the recording
     */
    private int width;
    private int height;
    /**
     * running total of written PNG sizes, fed into each new frame's reservation
     */
    private long pngBytes;
    /**
     * accumulates every failure, joined with "; "
     */
    private String error;

    private UiVideoRecorder(Path directory, String name, int fps, int maxFrames,
                            Encoder encoder) throws IOException {
        framesDirectory = directory.resolve("frames");
        video = directory.resolve(name + ".mp4");
        manifest = directory.resolve("recording-manifest.json");
        this.fps = fps;
        this.maxFrames = maxFrames;
        this.encoder = encoder;
        // createDirectory throws if frames already exists, so a recording never mixes in stale
        // frames
        Files.createDirectory(framesDirectory);
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1),
                runnable -> Thread.ofPlatform().daemon()
                        .name("RenderLib UI video writer").unstarted(runnable));
        deadlines = new ScheduledThreadPoolExecutor(1,
                runnable -> Thread.ofPlatform().daemon()
                        .name("RenderLib UI video deadline").unstarted(runnable));
        // cancelled timeouts are dropped from the timer queue instead of waiting out their 30
        // seconds
        deadlines.setRemoveOnCancelPolicy(true);
    }

    public static UiVideoRecorder start(Path directory, String requestedName,
            int fps, int maxFrames, String ffmpeg) throws IOException {
        UiVideoLimits.validateConfiguration(fps, maxFrames, ffmpeg);
        // the encoder closure captures ffmpeg and fps; frames, output and count come from finish
        return create(directory, requestedName, fps, maxFrames,
                (frames, output, count) -> UiVideoEncoder.encode(
                        ffmpeg, frames, output, fps, count));
    }

    static UiVideoRecorder create(Path directory, String requestedName, int fps,
            int maxFrames, Encoder encoder) throws IOException {
        UiVideoLimits.validateConfiguration(fps, maxFrames, "test encoder");
        Objects.requireNonNull(directory, "directory");
        Objects.requireNonNull(encoder, "encoder");
        String name = UiVideoLimits.filename(requestedName);
        Path root = directory.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path recording = root.resolve(name);
        // createDirectory throws FileAlreadyExistsException when the name is taken, so an earlier
        // recording is never overwritten
        Files.createDirectory(recording);
        return new UiVideoRecorder(recording, name, fps, maxFrames, encoder);
    }

    /** requests exactly one asynchronous GPU screenshot */
    public boolean capture(RenderTarget target, double animationTime) {
        Objects.requireNonNull(target, "target");
        // the viewport check uses the render target's current size; Screenshot.takeScreenshot
        // delivers the image later through the callback
        return captureFrame(target.width, target.height, animationTime,
                callback -> Screenshot.takeScreenshot(target,
                        image -> callback.accept(new NativeFrameImage(image))));
    }

    /**
     * returns false without side effects while stopped or busy, so the caller can simply retry on
     * a later frame; invalid input or a failed request instead ends the recording
     */
    boolean captureFrame(int frameWidth, int frameHeight, double animationTime,
                         FrameSource source) {
        Pending frame;
        synchronized (this) {
            if (!recording || pending != null) {
                return false;
            }
            try {
                if (!Double.isFinite(animationTime)) {
                    throw new IllegalArgumentException("Video animation time must be finite");
                }
                // frames.size() doubles as the next index, since a frame that fails to write also
                // stops recording
                if (frames.size() >= maxFrames) {
                    throw new IllegalStateException("Video frame limit reached: " + maxFrames);
                }
                // the first frame fixes the size; for example 854x480 followed by 855x480 fails
                if (width != 0 && (width != frameWidth || height != frameHeight)) {
                    throw new IllegalStateException("Video viewport changed during recording");
                }
                // the reservation depends on the frame size and the bytes already written, and any
                // exception it throws fails the recording below
                long reservedBytes = UiVideoLimits.reservePngBytes(
                        frameWidth, frameHeight, pngBytes);
                width = frameWidth;
                height = frameHeight;
                frame = new Pending(frames.size(), animationTime,
                        Instant.now().toString(), reservedBytes);
                pending = frame;
                // scheduled after pending is set so the timeout compares against this exact frame
                frame.deadline = deadlines.schedule(
                        () -> readbackTimeout(frame),
                        READBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (RuntimeException failure) {
                fail(failure);
                return false;
            }
        }
        try {
            // runs outside the lock, so a callback on another thread or the deadline thread can
            // take the monitor while the source works
            source.request(image -> readbackComplete(frame, image));
            return true;
        } catch (Exception failure) {
            boolean current;
            synchronized (this) {
                // if the image already arrived, writeFrame owns the cleanup and the error is
                // dropped here
                current = pending == frame && !frame.received;
                if (current) {
                    frame.deadline.cancel(false);
                    // cleared before fail so beginFinish can queue finish
                    pending = null;
                    fail(failure);
                }
            }
            return false;
        }
    }

    public synchronized boolean busy() {
        // stays true until writeFrame finishes, not just until the image arrives
        return pending != null;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * stops recording; the returned future completes once pending readback,
     * PNG writes, and encoding have finished off thread
     */
    public synchronized CompletableFuture<Result> stop() {
        // calling again is harmless and returns the same future; with a frame pending, finish
        // starts later from writeFrame or the timeout
        recording = false;
        beginFinish();
        return completion;
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * runs on the deadline thread; an image arriving after this is closed by readbackComplete
     */
    private synchronized void readbackTimeout(Pending frame) {
        if (pending == frame && !frame.received) {
            pending = null;
            fail(new IOException("Video GPU readback timed out after "
                    + READBACK_TIMEOUT_SECONDS + " seconds"));
        }
    }

    private void readbackComplete(Pending frame, FrameImage image) {
        try {
            synchronized (this) {
                if (pending != frame || frame.received) {
                    // stale or duplicate image: close it so native memory is not leaked
                    image.close();
                    return;
                }
                frame.received = true;
                frame.deadline.cancel(false);
                // a rejected execute throws RejectedExecutionException, handled below by closing
                // the image and failing
                worker.execute(() -> writeFrame(frame, image));
            }
        } catch (RuntimeException failure) {
            try {
                image.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            synchronized (this) {
                if (pending == frame) {
                    pending = null;
                }
                fail(failure);
            }
        }
    }

    private void writeFrame(Pending frame, FrameImage image) {
        // zero-padded to six digits, so index 7 becomes frame-000007.png and name order matches
        // capture order up to 999999
        Path output = framesDirectory.resolve(
                String.format(Locale.ROOT, "frame-%06d.png", frame.index));
        try (image) {
            if (image.width() != width || image.height() != height) {
                throw new IOException("Video readback dimensions differ from the admitted viewport");
            }
            image.write(output);
            long bytes = Files.size(output);
            // a PNG larger than its reservation fails, keeping pngBytes within what
            // reservePngBytes admitted
            if (bytes > frame.reservedBytes) {
                throw new IOException("PNG output exceeds the admitted frame reservation");
            }
            synchronized (this) {
                pngBytes += bytes;
                frames.add(new Frame(frame.index, output.toString(),
                        frame.animationTime, frame.capturedAt));
            }
        } catch (Exception failure) {
            synchronized (this) {
                setError(failure);
                recording = false;
            }
        } finally {
            // always clears pending and may start finish, covering both a write after stop and a
            // failed write
            synchronized (this) {
                pending = null;
                beginFinish();
            }
        }
    }

    /**
     * every caller already holds this object's monitor
     */
    private void fail(Exception failure) {
        setError(failure);
        recording = false;
        beginFinish();
    }

    private void setError(Exception failure) {
        // for example two failures give "IOException: a; IllegalStateException: b"
        String text = failure.getClass().getSimpleName() + ": " + failure.getMessage();
        error = error == null ? text : error + "; " + text;
    }

    /**
     * caller must hold the monitor; finish is queued only once nothing more can change the frame
     * list
     */
    private void beginFinish() {
        if (recording || pending != null || finishing) {
            return;
        }
        finishing = true;
        worker.execute(this::finish);
    }

    private void finish() {
        String encodedVideo = null;
        String codec = null;
        // rounds an odd size up to even because + binds tighter than &: 855 becomes 856, 480 stays
        // 480
        int encodedWidth = width == 0 ? 0 : width + 1 & ~1;
        int encodedHeight = height == 0 ? 0 : height + 1 & ~1;
        // for example 90 frames at 30 fps give 3.0 seconds
        double duration = frames.size() / (double) fps;
        try {
            if (frames.isEmpty()) {
                throw new IOException("No video frames were captured");
            }
            UiVideoContainer.Info info = encoder.encode(
                    framesDirectory, video, frames.size());
            // fps and duration may differ by up to 0.001, and the output must be a non-empty
            // regular file
            if (info.width() != encodedWidth || info.height() != encodedHeight
                    || info.frameCount() != frames.size()
                    || Math.abs(info.fps() - fps) > 0.001
                    || Math.abs(info.durationSeconds() - duration) > 0.001
                    || !Files.isRegularFile(video) || Files.size(video) == 0L) {
                throw new IOException("Encoded video dimensions, frame count, FPS,"
                        + " or duration differ from the captured frames");
            }
            encodedVideo = video.toString();
            codec = info.codec();
            // the encoder's reported duration replaces the computed one
            duration = info.durationSeconds();
        } catch (Exception failure) {
            if (failure instanceof InterruptedException) {
                // restores the interrupt flag that catching InterruptedException cleared
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                setError(failure);
            }
        }
        // success requires no error at all, so an earlier frame failure marks the result failed
        // even when encoding worked
        Result result = new Result(error == null, error, manifest.toString(),
                encodedVideo, framesDirectory.toString(), frames.size(),
                encodedWidth, encodedHeight, width, height, fps, duration,
                List.copyOf(frames), codec, pngBytes);
        try {
            Files.writeString(manifest, new GsonBuilder()
                    .setPrettyPrinting().create().toJson(result));
        } catch (Exception failure) {
            // keeps the earlier error and appends the write failure; manifest becomes null because
            // the file may not exist
            result = new Result(false, result.error() == null
                    ? failure.toString() : result.error() + "; " + failure,
                    null, encodedVideo, framesDirectory.toString(),
                    frames.size(), encodedWidth, encodedHeight, width, height,
                    fps, duration, List.copyOf(frames), codec, pngBytes);
        } finally {
            deadlines.shutdownNow();
            // shutdown lets this running task finish; both executors use daemon threads
            worker.shutdown();
        }
        // completed only after the executors are shut down, on every path
        completion.complete(result);
    }
}
