package net.callanor.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Lookups of theme attributes. A style opened with {@link #obtainStyle} goes into exactly one of
 * the colour getters, which recycles it.
 */
public final class ThemeAttributes {
    /** Read from a toolbar theme style; kept in ascending id order. */
    private static final int[] TOOLBAR_TEXT_ATTRS = {
        android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    };

    private ThemeAttributes() {
    }

    /** Colour the theme attribute resolves to, or 0 when it is not set. */
    public static int getColor(Context context, int attrId) {
        // Recycled in finally, so the array goes back to the pool even when reading throws.
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        try {
            // 0 is also transparent black, so a theme set to transparent looks the same as an
            // unset one.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Resource (for example a style) the theme attribute points to, or 0 when it is absent. */
    public static int getResourceId(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Opens the text colours of a toolbar theme style. */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, the indices the two
        // getters read.
        return context.obtainStyledAttributes(styleRes, TOOLBAR_TEXT_ATTRS);
    }

    /** Primary text colour of the style (white when it has none); recycles the array. */
    public static int getPrimaryColor(TypedArray style) {
        try {
            // Once recycled here, the array cannot be passed to the other getter.
            return style.getColor(0, Color.WHITE);
        } finally {
            style.recycle();
        }
    }

    /** Secondary text colour of the style, or {@code fallback}; recycles the array. */
    public static int getSecondaryColor(TypedArray style, int fallback) {
        try {
            return style.getColor(1, fallback);
        } finally {
            style.recycle();
        }
    }

    /** Whether the theme sets {@code ideal_grid_width}. */
    public static boolean hasIdealGridWidth(Context context) {
        TypedValue value = new TypedValue();
        // Only a dimension counts, so an attribute that resolves to any other type gives false.
        return context.getTheme().resolveAttribute(R.attr.ideal_grid_width, value, true)
            && value.type == TypedValue.TYPE_DIMENSION;
    }

    /** The theme's {@code ideal_grid_width} in pixels, 0 when unset. */
    public static int getIdealGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.ideal_grid_width});
        try {
            // Rounded to whole pixels, with a non-zero size giving at least 1.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
