/*
 * Reads values from a context's theme: resource ids and colours by attribute, and a colour faded
 * by the theme's disabledAlpha. wrapContext gives a context with another theme to read these from.
 */
package com.lorvedex.musikdjremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from theme attributes, for the player controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to, 0 if unset.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so resourceId is the final resource after references are followed;
        // it stays 0 when the attribute holds a plain value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabledAlpha.
     */
    public static int getDimmedColor(Context themed, int color) {
        TypedArray attributes = themed.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
        // 0.5 is used when the theme has no disabledAlpha; an opaque colour (alpha 255) then gets
        // alpha Math.round(127.5) = 128, with red, green and blue unchanged.
        float alpha = attributes.getFloat(0, 0.5f);
        attributes.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * The colour (or a colour list's default colour) of a theme attribute; 0 if unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{ attr });
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
