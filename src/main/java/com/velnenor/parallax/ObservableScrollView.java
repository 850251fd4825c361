package com.velnenor.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to the child that listens for it.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Told of each scroll of the view, with the new and the old offsets.
     */
    public interface OnScrollListener {
        void onScroll(int left, int top, int oldLeft, int oldTop);
    }

    private OnScrollListener mListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof OnScrollListener) {
            mListener = (OnScrollListener) child;
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (mListener != null) {
            mListener.onScroll(left, top, oldLeft, oldTop);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
