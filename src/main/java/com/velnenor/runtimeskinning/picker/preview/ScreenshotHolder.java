package com.velnenor.runtimeskinning.picker.preview;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.runtimeskinning.core.R;

/**
 * {@link android.support.v7.widget.RecyclerView.ViewHolder} that can represent a screenshot.
 */
class ScreenshotHolder extends RecyclerView.ViewHolder {

    private final View mView;

    ScreenshotHolder(View itemView) {
        super(itemView);
        // Size and background go on this inner view, not on the item root.
        mView = itemView.findViewById(R.id.preview_preview_view);
    }

    /**
     * Binds this view with a new screenshot.
     * @param screenshot the {@link android.graphics.drawable.Drawable} that will be used as the background for this view.
     * @param width the width to lock this view to.
     * @param height the height to lock this view to.
     */
    void bind(Drawable screenshot, int width, int height) {
        // The existing params object is edited in place. A null screenshot clears the background
        // while the view keeps its reserved size.
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mView.setBackground(screenshot);
    }
}
