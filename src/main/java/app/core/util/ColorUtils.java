/*
 * Parses theme colour strings and picks black or white to stand on them.
 */
package app.core.util;

import android.graphics.Color;

/**
 * Colour strings from the theme settings ("#RRGGBB" or "#AARRGGBB").
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int parseColor(String color) {
        // Throws IllegalArgumentException for text it cannot read; there is no fallback colour.
        return Color.parseColor(color);
    }

    /**
     * White for a dark colour, black for a light one, by the colour's perceived brightness.
     */
    public static int getContrastColor(String color) {
        int c = parseColor(color);
        // A weighted channel sum from 0 to 255, ignoring alpha. Mid grey #808080 gives
        // (299+587+114)×128/1000 = 128, which is not below 128, so the result is black.
        double brightness = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000.0;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
