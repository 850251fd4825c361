/*
 * Clips a view to a pill shape drawn inside its padding, or to a circle when the padded area is
 * square.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class OutlineUtil {
    private static final ViewOutlineProvider CIRCULAR_PROVIDER = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            final int width = view.getWidth();
            final int height = view.getHeight();
            if (width <= 0 || height <= 0) {
                outline.setEmpty();
            } else {
                final int top = view.getPaddingTop();
                final int left = view.getPaddingLeft();
                final int right = width - view.getPaddingRight();
                // For a 100x60 view with 10 padding on every side, the rect runs from 10,10 to
                // 90,50 and the radius is (50-10)/2 = 20, which gives fully rounded ends.
                final int bottom = height - view.getPaddingBottom();
                // round rect inside the paddings, with a radius of half its height
                outline.setRoundRect(left, top, right, bottom,
                        (bottom - top) / 2f /* radius */);
            }
        }
    };

    public static void setCircularOutline(View view) {
        view.setOutlineProvider(CIRCULAR_PROVIDER);
        // The provider alone only shapes shadows; clipping must be enabled for the view's drawing
        // to follow the outline.
        view.setClipToOutline(true);
    }
}
