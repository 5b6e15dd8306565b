/* Stand-in for RenderLib's colour type (not the real library). */
package com.lannonia.api;

/** An ARGB colour. */
public final class RenderColor {
    private final int argb;

    private RenderColor(int argb) {
        this.argb = argb;
    }

    public static RenderColor argb(int argb) {
        return new RenderColor(argb);
    }

    /** Parses #RRGGBB (opaque) or #AARRGGBB; anything else is rejected. */
    public static RenderColor hex(String value) {
        if (value == null || !value.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) {
            throw new IllegalArgumentException("Not a hex colour: " + value);
        }
        int parsed = Integer.parseUnsignedInt(value.substring(1), 16);
        return new RenderColor(value.length() == 7 ? 0xFF000000 | parsed : parsed);
    }

    public int argb() {
        return argb;
    }

    public int alpha() {
        return argb >>> 24;
    }
}
