/*
 * Walks the box tree of an MP4 file to read the frame size, sample count, media timescale,
 * duration and codec, then checks that they describe a usable H.264 track. visit recurses only
 * into the container boxes that lead to the sample table. It writes into one shared Metadata
 * object, where a later box overwrites the values of an earlier one. inspect turns those facts
 * into seconds and frames per second.
 */
package com.lannonia.testkit;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Reads the few MP4 box facts needed to check an encoded video. */
final class UiVideoContainer {
    private UiVideoContainer() { }

    record Info(int width, int height, int frameCount, double durationSeconds, double fps, String codec) { }

    static Info inspect(Path file) throws IOException {
        Metadata metadata = new Metadata();
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            visit(input, 0L, input.length(), 0, metadata);
        }
        if (metadata.width < 1 || metadata.height < 1 || metadata.frameCount < 1 || metadata.timescale < 1L
                || metadata.duration < 1L || !"avc1".equals(metadata.codec)) {
            throw new IOException("Encoded MP4 lacks a complete H.264 video track");
        }
        // Example: a duration of 150 at timescale 30 gives 5.0 seconds, and 150 frames over that
        // time gives 30 fps.
        double duration = (double) metadata.duration / metadata.timescale;
        return new Info(metadata.width, metadata.height, metadata.frameCount, duration,
            metadata.frameCount / duration, metadata.codec);
    }

    private static void visit(RandomAccessFile input, long start, long end, int depth, Metadata metadata)
            throws IOException {
        // A depth limit and a box count shared across all recursion levels bound the work done on
        // a malformed file.
        if (depth > 8) throw new IOException("MP4 metadata nesting exceeds the reader limit");
        for (long offset = start; offset < end; ) {
            if (++metadata.boxes > 10_000 || end - offset < 8L) throw new IOException("Invalid or excessive MP4 metadata boxes");
            input.seek(offset); long size = Integer.toUnsignedLong(input.readInt()); String type = type(input);
            int header = 8;
            // Size 1 means a 64-bit size follows the type, which makes the header 16 bytes. Size 0
            // means the box runs to the end of its parent.
            if (size == 1L) {
                if (end - offset < 16L) throw new IOException("Truncated extended MP4 box");
                size = input.readLong(); header = 16;
            } else if (size == 0L) size = end - offset;
            // Rejecting sizes smaller than the header also catches a negative 64-bit size, and it
            // ensures that offset always moves forward.
            if (size < header || size > end - offset) throw new IOException("MP4 box extends beyond its parent: " + type);
            long data = offset + header, next = offset + size;
            switch (type) {
                case "moov", "trak", "mdia", "minf", "stbl" -> visit(input, data, next, depth + 1, metadata);
                case "tkhd" -> {
                    if (next - data < 84L) throw new IOException("Truncated MP4 track header");
                    // Width and height are the last 8 bytes of the track header, stored as 16.16
                    // fixed point, and the shift keeps the integer part. Zero values leave any
                    // earlier dimensions in place.
                    input.seek(next - 8L); int width = input.readInt() >>> 16, height = input.readInt() >>> 16;
                    if (width > 0 && height > 0) { metadata.width = width; metadata.height = height; }
                }
                case "mdhd" -> {
                    if (next - data < 24L) throw new IOException("Truncated MP4 media header");
                    // Version 0 has 32-bit creation and modification times before the timescale,
                    // hence offset 12. Version 1 has 64-bit times, hence offset 20, and also a
                    // 64-bit duration.
                    input.seek(data); int version = input.readUnsignedByte();
                    if (version == 0) {
                        input.seek(data + 12L); metadata.timescale = Integer.toUnsignedLong(input.readInt());
                        metadata.duration = Integer.toUnsignedLong(input.readInt());
                    } else if (version == 1 && next - data >= 36L) {
                        input.seek(data + 20L); metadata.timescale = Integer.toUnsignedLong(input.readInt());
                        metadata.duration = input.readLong();
                    } else throw new IOException("Unsupported or truncated MP4 media header version");
                }
                case "stsz" -> {
                    if (next - data < 12L) throw new IOException("Truncated MP4 sample count");
                    // Skips the version/flags word and the uniform sample size; the sample count
                    // at offset 8 is taken as the frame count.
                    input.seek(data + 8L); long count = Integer.toUnsignedLong(input.readInt());
                    if (count > UiVideoLimits.MAX_FRAMES) throw new IOException("MP4 frame count exceeds the recording limit");
                    metadata.frameCount = (int) count;
                }
                case "stsd" -> {
                    if (next - data < 16L) throw new IOException("Truncated MP4 sample description");
                    input.seek(data + 4L); int entries = input.readInt();
                    long entrySize = Integer.toUnsignedLong(input.readInt()); String codec = type(input);
                    // Exactly one sample entry is accepted, and its declared size must fit in the
                    // box after the 8 bytes of version, flags and entry count.
                    if (entries != 1 || entrySize < 8L || entrySize > next - data - 8L) {
                        throw new IOException("Unexpected MP4 video sample description");
                    }
                    metadata.codec = codec;
                }
                default -> { }
            }
            offset = next;
        }
    }

    private static String type(RandomAccessFile input) throws IOException {
        byte[] bytes = new byte[4]; input.readFully(bytes); return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static final class Metadata {
        int boxes, width, height, frameCount; long timescale, duration; String codec;
    }
}
