/*
 * Runs FFmpeg as a child process to turn a numbered PNG sequence into an H.264 MP4, then reads the
 * result back through UiVideoContainer. A daemon thread drains the merged output into a capped log
 * while the caller waits with a timeout. On a timeout or a nonzero exit an IOException is thrown,
 * and the frame files are left in place.
 */
package com.lannonia.testkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Invokes FFmpeg without a shell, retaining PNG frames when encoding cannot finish safely. */
final class UiVideoEncoder {
    static final int MAX_LOG_BYTES = 32 * 1024;
    static final long TIMEOUT_SECONDS = 120L;

    private UiVideoEncoder() { }

    /**
     * Each argument is a separate list item, so no shell splits or interprets paths. Frames must
     * be named frame-000000.png, frame-000001.png and so on, starting at 0. The -n flag makes
     * FFmpeg refuse to overwrite an existing output. Padding turns odd sizes even, so 1281x721
     * becomes 1282x722.
     */
    static List<String> command(String executable, Path frames, Path output, int fps, int frameCount) {
        return List.of(executable, "-nostdin", "-hide_banner", "-loglevel", "error", "-n",
            "-framerate", Integer.toString(fps), "-start_number", "0",
            "-i", frames.resolve("frame-%06d.png").toAbsolutePath().toString(),
            "-frames:v", Integer.toString(frameCount), "-an", "-vf",
            // yuv420p needs even dimensions; black padding never crops captured pixels.
            "pad=ceil(iw/2)*2:ceil(ih/2)*2:0:0:color=black",
            "-c:v", "libx264", "-preset", "ultrafast", "-crf", "12", "-pix_fmt", "yuv420p",
            "-threads", "2", "-movflags", "+faststart", output.toAbsolutePath().toString());
    }

    static UiVideoContainer.Info encode(String executable, Path frames, Path output, int fps, int frameCount)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command(executable, frames, output, fps, frameCount))
            .redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Thread reader = Thread.ofPlatform().daemon().name("RenderLib UI encoder log")
            .start(() -> drain(process, log));
        try {
            // On timeout, a normal destroy gets two seconds before a forced kill.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(2, TimeUnit.SECONDS)) { process.destroyForcibly(); process.waitFor(2, TimeUnit.SECONDS); }
                throw new IOException("FFmpeg timed out after " + TIMEOUT_SECONDS + " seconds; PNG frames are preserved");
            }
            // Waiting for the reader lets it copy the last of the output before the log is read.
            reader.join(2_000L);
            if (process.exitValue() != 0) {
                String errors;
                // Locks the same object as drain, which may still be writing if the join timed
                // out.
                synchronized (log) { errors = log.toString(StandardCharsets.UTF_8).trim(); }
                throw new IOException("FFmpeg exited with " + process.exitValue() + (errors.isEmpty() ? "" : ": " + errors));
            }
            return UiVideoContainer.inspect(output);
        } finally {
            if (process.isAlive()) process.destroyForcibly();
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
        }
    }

    private static void drain(Process process, ByteArrayOutputStream log) {
        byte[] buffer = new byte[4_096];
        try (InputStream input = process.getInputStream()) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                synchronized (log) {
                    // Reading continues past the 32 KiB cap so the child never blocks on a full
                    // pipe. Bytes beyond the cap are discarded.
                    int retained = Math.min(read, MAX_LOG_BYTES - log.size());
                    if (retained > 0) log.write(buffer, 0, retained);
                }
            }
        } catch (IOException ignored) {
            // The log is best effort; the exit code still reports the failure.
        }
    }
}
