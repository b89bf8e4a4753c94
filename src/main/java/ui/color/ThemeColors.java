/*
 * Static helpers that turn theme attributes into colors and mix colors together. Attribute lookup
 * goes through ThemeAttributes, and each resolved TypedValue is read the same way: a non-zero
 * resourceId is loaded through ContextCompat, and otherwise the inline data is the color. The Or
 * variants return the caller's default when the attribute does not resolve, while the others pass
 * the value straight on. Blending scales the end color's alpha and then composites it over the
 * start color.
 */
package ui.color;

import attrs.ThemeAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {
    public static int withAlpha(int color, int alpha) {
        // Scales the existing alpha instead of replacing it. A color with alpha 128 and an alpha
        // argument of 128 gets 128*128/255 = 64.
        int newAlpha = (Color.alpha(color) * alpha) / 255;
        return ColorUtils.setAlphaComponent(color, newAlpha);
    }

    public static int getThemeColorOr(Context context, int attr, int defaultColor) {
        Integer color = resolveColor(context, attr);
        return color != null ? color : defaultColor;
    }

    public static int getColorByName(Context context, int variable, String name) {
        TypedValue value = ThemeAttributes.resolveWithName(context, variable, name);
        return resolveTypedColor(context, value);
    }

    public static int getViewColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = ThemeAttributes.resolveFromView(view, attr);
        return resolveTypedColor(context, value);
    }

    /**
     * Uses only the view's context, so unlike getViewColor it resolves through
     * ThemeAttributes.resolve rather than resolveFromView.
     */
    public static int getViewColorOr(View view, int attr, int defaultColor) {
        Context context = view.getContext();
        return getThemeColorOr(context, attr, defaultColor);
    }

    public static Integer resolveColor(Context context, int attr) {
        TypedValue value = ThemeAttributes.resolve(context, attr);
        return value != null ? Integer.valueOf(resolveTypedColor(context, value)) : null;
    }

    public static ColorStateList resolveColorStateListOr(Context context, int attr, ColorStateList fallback) {
        TypedValue value = ThemeAttributes.resolve(context, attr);
        ColorStateList color = value != null ? resolveTypedColorStateList(context, value) : null;
        return color != null ? color : fallback;
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        TypedValue value = ThemeAttributes.resolve(context, attr);
        if (value == null) {
            return null;
        }
        // A referenced color resource wins. Otherwise non-zero inline data becomes a single-color
        // list, and zero data yields null.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        return null;
    }

    public static boolean isColorLight(int color) {
        // Transparent is excluded first. Any other color counts as light when its luminance is
        // above 0.5.
        return color != Color.TRANSPARENT 
            && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int compositeColors(int background, int foreground) {
    // The arguments are swapped here because ColorUtils takes the foreground first, while callers
    // of this method pass the background first.
    return ColorUtils.compositeColors(foreground, background);
}

    public static int blendColors(int startColor, int endColor, float percentage) {
        // percentage scales the end color's alpha. An opaque end color at 0.25 gets alpha
        // round(255*0.25) = 64 and is then laid over the start color.
        int alpha = Math.round(Color.alpha(endColor) * percentage);
        int color = ColorUtils.setAlphaComponent(endColor, alpha);
        return compositeColors(startColor, color);
    }

    public static int blendViewColors(View view, int startAttr, int endAttr, float percentage) {
        int startColor = getViewColor(view, startAttr);
        int endColor = getViewColor(view, endAttr);
        return blendColors(startColor, endColor, percentage);
    }

    private static int resolveTypedColor(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * Unlike resolveColorStateList, zero inline data still yields a list, here one holding color
     * 0.
     */
    private static ColorStateList resolveTypedColorStateList(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        return ColorStateList.valueOf(value.data);
    }
}
