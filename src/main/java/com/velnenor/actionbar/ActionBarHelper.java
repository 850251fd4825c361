package com.velnenor.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Helper class for getting the top system bar colors.
 * The values are resolved from the theme currently in use.
 */
public final class ActionBarHelper {
    /**
     * Each attribute array holds a single entry, so every TypedArray built from these is read at
     * index 0.
     */
    private static final int[] ACTIONBAR_STYLE = new int[] {
        android.R.attr.actionBarStyle};

    private static final int[] BACKGROUND = new int[] {
        android.R.attr.background};

    private static final int[] TOOLBAR_STYLE = new int[] {
        android.R.attr.toolbarStyle};

    private static final int[] TITLE_TEXT_APPEARANCE = new int[] {
        android.R.attr.titleTextAppearance};

    private static final int[] SUBTITLE_TEXT_APPEARANCE = new int[] {
        android.R.attr.subtitleTextAppearance};

    private static final int[] TEXT_COLOR = new int[] {
        android.R.attr.textColor};

    private ActionBarHelper() {

    }

    /**
     * Returns the drawable used as the top system bar background.
     * 
     * @param context The context from which the top bar should be visible.
     * @return the drawable resource if found, otherwise null.
     */
    public static Drawable getActionBarBackground(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Drawable background = null;
        TypedArray searchStyle = null;

        // This resolves actionBarStyle from the context's theme. getResourceId returns 0 when the
        // theme leaves it unset, and then no second lookup is made and null is returned.
        searchStyle = context.obtainStyledAttributes(ACTIONBAR_STYLE);
        int actionBarStyle = searchStyle.getResourceId(0, 0);
        // Each TypedArray is recycled before the variable is reused, because the next
        // obtainStyledAttributes call returns a new array.
        searchStyle.recycle();

        if (actionBarStyle != 0) {
            // The background is read from the action bar style resource found above, not straight
            // from the theme.
            searchStyle = context.obtainStyledAttributes(actionBarStyle, BACKGROUND);
            background = searchStyle.getDrawable(0);
            searchStyle.recycle();
        }
        return background;

    }

    /**
     * Returns the color state list used as color for the top system bar title text.
     * 
     * @param context The context from which the top bar should be visible.
     * @return the color state list for the title if found, otherwise null.
     */
    public static ColorStateList getToolbarTitleTextColor(Context context) {
        return getStyledTextColor(context, TOOLBAR_STYLE, TITLE_TEXT_APPEARANCE);
    }

    /**
     * Returns the color state list used as color for the top system bar subtitle text.
     * 
     * @param context The context from which the top bar should be visible.
     * @return the color state list for the subtitle if found, otherwise null.
     */
    public static ColorStateList getToolbarSubTitleTextColor(Context context) {
        return getStyledTextColor(context, TOOLBAR_STYLE, SUBTITLE_TEXT_APPEARANCE);
    }

    // Resolves style -> text appearance -> text color from the current theme.
    private static ColorStateList getStyledTextColor(Context context, int[] style, int[] appearance) {
        // A null attribute array is rejected here rather than handed to obtainStyledAttributes.
        if (context == null || style == null || appearance == null) {
            throw new IllegalArgumentException();
        }
        ColorStateList resource = null;
        TypedArray searchStyle = null;

        // This is a chain of three lookups: a style from the theme, a text appearance from that
        // style, then textColor from the appearance. For the title the chain is toolbarStyle, then
        // titleTextAppearance, then textColor. A 0 id at either of the first two steps ends the
        // chain with null.
        searchStyle = context.obtainStyledAttributes(style);
        int resId = searchStyle.getResourceId(0, 0);
        searchStyle.recycle();

        if (resId != 0) {
            searchStyle = context.obtainStyledAttributes(resId, appearance);
            // resId is reused here, and from this line on it holds the text appearance id, not the
            // style id.
            resId = searchStyle.getResourceId(0, 0);
            searchStyle.recycle();
            if (resId != 0) {
                searchStyle = context.obtainStyledAttributes(resId, TEXT_COLOR);
                // getColorStateList returns null when the appearance defines no textColor.
                resource = searchStyle.getColorStateList(0);
                searchStyle.recycle();
            }
        }
        return resource;
    }

}
