/*
 * Stand-in for androidx.core.graphics.ColorUtils (AndroidX is served only as AARs): plain colour
 * math on packed ARGB ints.
 */
package androidx.core.graphics;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour with its alpha replaced by alpha (0..255). */
    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** Relative luminance (0..1) of the colour's sRGB components; alpha is ignored. */
    public static double calculateLuminance(int color) {
        return 0.2126 * linear(Color.red(color))
                + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
    }

    /** foreground laid over background (source-over). */
    public static int compositeColors(int foreground, int background) {
        int fgA = Color.alpha(foreground);
        int bgA = Color.alpha(background);
        // alpha of the result: 1 - (1 - fg)(1 - bg), in 0..255
        int a = 255 - (255 - bgA) * (255 - fgA) / 255;
        return Color.argb(a,
                over(Color.red(foreground), fgA, Color.red(background), bgA, a),
                over(Color.green(foreground), fgA, Color.green(background), bgA, a),
                over(Color.blue(foreground), fgA, Color.blue(background), bgA, a));
    }

    private static int over(int fg, int fgA, int bg, int bgA, int a) {
        if (a == 0) {
            return 0;
        }
        return (255 * fg * fgA + bg * bgA * (255 - fgA)) / (a * 255);
    }

    private static double linear(int component) {
        double c = component / 255.0;
        return c < 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
