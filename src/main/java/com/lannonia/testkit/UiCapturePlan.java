/*
 * Describes fixture entries for a capture plan and derives a stable capture filename for each id,
 * combining a readable slug with the SHA-256 hash of the full id.
 */
package com.lannonia.testkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UiCapturePlan {
    private UiCapturePlan() {
    }

    /**
     * Produces one map per entry, in the same order, with the id, its capture filename and whether
     * it is usable.
     */
    static List<Map<String, Object>> describe(List<UiFixtureEntry> entries) {
        return entries.stream()
                .map(entry -> {
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put("id", entry.id());
                    value.put("file", filename(entry.id()));
                    value.put("usable", entry.usable());
                    return value;
                })
                .toList();
    }

    static String filename(String id) {
        // Runs of disallowed characters collapse to one underscore, e.g. "menu/main screen"
        // becomes "menu_main_screen", and the slug is cut to at most 48 characters.
        String slug = id.replaceAll("[^A-Za-z0-9._-]+", "_");
        slug = slug.substring(0, Math.min(48, slug.length()));
        try {
            // The 64-character hex digest of the full id keeps names distinct when truncated or
            // sanitized slugs collide.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(StandardCharsets.UTF_8)));
            return "capture-" + slug + "-" + hash + ".png";
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by Java", impossible);
        }
    }
}
