package com.velnenor.parallax;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * A touch delegate that translates touch events in the x and y directions when passing on to the
 * delegate target. This allows for specifying touch areas even when a view has been translated on
 * screen.
 */
public class ParallaxTouchDelegate extends TouchDelegate {

    /**
     * A single cancel event at location 0,0, created once and shared by all instances.
     */
    private static final MotionEvent CANCEL =
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);

    private final View mTranslated;

    /**
     * Create a touch delegate given the rect, the delegate view, and the view it is translated by.
     *
     * @param bounds The touch area for the view.
     * @param delegate The view to deliver touch events to.
     * @param translated The view translated by ParallaxContainerLayout.
     */
    public ParallaxTouchDelegate(Rect bounds, View delegate, View translated) {
        super(bounds, delegate);
        mTranslated = translated;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Works on a copy so the caller's event keeps its coordinates. The copy is recycled in
        // finally, even if the delegate throws.
        MotionEvent copy = MotionEvent.obtain(event);
        try {
            copy.setLocation(copy.getX() - mTranslated.getTranslationX(),
                    copy.getY() - mTranslated.getY());
            boolean result = super.onTouchEvent(copy);
            // After a handled ACTION_UP, the shared cancel event is also passed through the base
            // class. Its result is ignored.
            if (result && copy.getAction() == MotionEvent.ACTION_UP) {
                super.onTouchEvent(CANCEL);
            }
            return result;
        } finally {
            copy.recycle();
        }
    }
}
