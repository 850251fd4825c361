package com.velnenor.parallax;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.keyline.KeylineLinearLayout;

/**
 * A linear layout catered to containing views that should be scrolled at a separate rate.
 */
public class ParallaxContainerLayout extends KeylineLinearLayout
        implements ObservableScrollView.OnScrollListener {

    private ParallaxContainerListener mListener;
    /** Scroll offsets from the most recent onScroll call. */
    private int mScrollLeft;
    private int mScrollTop;
    /**
     * Drawing order: first the indices of children without bringToFront, in child order, then
     * those with it. Rebuilt after each layout, and whenever its length differs from the child
     * count.
     */
    private int[] mChildOrder;

    /**
     * A listener for different events the parallax container may have.
     */
    public interface ParallaxContainerListener {

        /**
         * Invoked when a child view has changed whether it is on screen or not.
         *
         * @param view The view that has changed state.
         * @param onScreen True if the view is now kept on screen regardless of scrolling offset.
         */
        public void onScrollStateChanged(View view, boolean onScreen);

        /**
         * Invoked when a child view has been scrolled. Whether this is even called for a given child
         * view depends on the {@link LayoutParams#reportScroll} attribute for that particular view.
         *
         * @param view The view that was scrolled.
         * @param left The scroll amount horizontally.
         * @param top The scroll amount vertically.
         */
        public void onScroll(View view, int left, int top);
    }

    /**
     * Create a new empty ParallaxContainer.
     *
     * @param context The Context the view is running in.
     */
    public ParallaxContainerLayout(Context context) {
        this(context, null);
    }

    /**
     * Create a new ParallaxContainer from an inflated layout.
     *
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ParallaxContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create a new ParallaxContainer.
     *
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr Default style attributes.
     */
    public ParallaxContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Create a new ParallaxContainer.
     *
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr Default style attributes.
     * @param defStyleRes Default style.
     */
    public ParallaxContainerLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        // Without this, getChildDrawingOrder is never consulted and bringToFront has no effect.
        setChildrenDrawingOrderEnabled(true);

        // Rebuilding after layout picks up bringToFront changes made to the params of existing
        // children.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rebuildChildOrder();
            }
        });
    }

    /**
     * Set a listener for scrolling events in this container.
     *
     * @param listener The listener to set, or null to unset.
     */
    public void setParallaxContainerListener(ParallaxContainerListener listener) {
        // Setting the same listener again does nothing. A new listener gets a replay of the
        // current scroll, with old and new offsets equal. During that replay, onScrollStateChanged
        // fires only for children whose staying state flips.
        if (mListener != listener) {
            mListener = listener;
            if (mListener != null) {
                onScroll(mScrollLeft, mScrollTop, mScrollLeft, mScrollTop);
            }
        }
    }

    /**
     * Get the current listener for scrolling events.
     *
     * @see #setParallaxContainerListener(ParallaxContainerListener)
     */
    public ParallaxContainerListener getParallaxContainerListener() {
        return mListener;
    }

    /**
     * Every child gets this class's LayoutParams. checkLayoutParams rejects any other type, so the
     * framework converts it through generateLayoutParams(ViewGroup.LayoutParams). The casts in
     * rebuildChildOrder depend on this.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LinearLayout.LayoutParams) {
            return new LayoutParams((LinearLayout.LayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // A child added or removed since the last layout changes the count. Rebuilding here keeps
        // drawingPosition inside the array.
        if (mChildOrder == null || mChildOrder.length != childCount) {
            rebuildChildOrder();
        }
        return mChildOrder[drawingPosition];
    }

    /**
     * left and top are the scroll offsets reported by the observed scroll view. Children with zero
     * height, such as ones not laid out yet, are skipped and keep their current translation.
     */
    @Override
    public void onScroll(int left, int top, int oldLeft, int oldTop) {
        mScrollLeft = left;
        mScrollTop = top;
        int childCount = getChildCount();
        ParallaxContainerListener listener = mListener;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int height = child.getHeight();
            if (height != 0 && checkLayoutParams(params)) {
                LayoutParams lp = (LayoutParams) params;
                // A factor of exactly 1 leaves the translation untouched, so a child whose factor
                // goes back to 1 keeps its last translation. Example: factor 0.5 at top 200 gives
                // translationY 100.
                if (lp.scrollFactor != LayoutParams.DEFAULT_SCROLL_FACTOR) {
                    float factor = lp.scrollFactor;
                    child.setTranslationY(top * (1 - factor));
                    child.setTranslationX(left * (1 - factor));
                }

                // This runs after the factor step, so it overwrites any Y translation set from
                // scrollFactor. Example: child top 300, offset 20, scroll top 350. Since 350 >
                // 280, translationY is 70 and the child sits 20 px below the visible top.
                if (lp.stayOnScreen) {
                    boolean wasOnScreen = lp.stayingOnScreen;
                    if (top > child.getTop() - lp.stayOnScreenOffset) {
                        child.setTranslationY(top - child.getTop() + lp.stayOnScreenOffset);
                        lp.stayingOnScreen = true;
                    } else {
                        // Resets to 0 even when scrollFactor had set a Y translation.
                        child.setTranslationY(0);
                        lp.stayingOnScreen = false;
                    }

                    // Reported only when the state flips, not on every scroll while the child is
                    // held on screen.
                    if (listener != null && wasOnScreen != lp.stayingOnScreen) {
                        listener.onScrollStateChanged(child, lp.stayingOnScreen);
                    }
                }

                // Reports the raw scroll offsets, not the child's translation.
                if (listener != null && lp.reportScroll) {
                    listener.onScroll(child, left, top);
                }
            }
        }
    }

    /**
     * Stable partition by bringToFront. The array is reused when its length matches the child
     * count. Example: four children with only index 1 flagged give {0, 2, 3, 1}, so child 1 is
     * drawn last, on top.
     */
    private void rebuildChildOrder() {
        int childCount = getChildCount();
        int[] order;
        if (mChildOrder == null || mChildOrder.length != childCount) {
            order = new int[childCount];
        } else {
            order = mChildOrder;
        }

        int orderIndex = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (!lp.bringToFront) {
                order[orderIndex++] = i;
            }
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.bringToFront) {
                order[orderIndex++] = i;
            }
        }

        mChildOrder = order;
    }

    /**
     * Layout parameters for parallax container
     */
    public static class LayoutParams extends KeylineLinearLayout.LayoutParams {

        /**
         * onScroll applies no scroll-factor translation to children with exactly this factor.
         */
        public static final float DEFAULT_SCROLL_FACTOR = 1f;

        /**
         * The scroll factor compared to scrolling in the parent container. 1.0 means the view is
         * scrolled at the same rate. Lower than 1.0 and the view will scroll slower than the parent,
         * and higher than 1.0 means it will scroll faster. Setting the value to 0.0 will make the
         * view stay in the same position on screen, despite scrolling the parent container.
         */
        public float scrollFactor = DEFAULT_SCROLL_FACTOR;

        /**
         * If true, the view will stay at minimum the same y as it was before scrolling.
         */
        public boolean stayOnScreen = false;

        /**
         * The offset from 0 to use when scrolling the view.
         */
        public float stayOnScreenOffset = 0f;

        /**
         * If true, the view will be drawn on top of main views, allowing it to scroll over them.
         */
        public boolean bringToFront = false;

        /**
         * If true, onScroll events will be triggered for this view.
         */
        public boolean reportScroll = false;

        /**
         * Last held-on-screen state set by onScroll. It is compared on the next scroll to decide
         * whether to call onScrollStateChanged.
         */
        boolean stayingOnScreen = false;

        /**
         * Create a ParallaxContainer LayoutParams object.
         *
         * @param width The width for the view.
         * @param height The height for the view.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Create a ParallaxContainer LayoutParams object.
         *
         * @param width The width for the view.
         * @param height The height for the view.
         * @param gravity Gravity to apply to the view.
         */
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        /**
         * Create a ParallaxContainer LayoutParams object.
         *
         * @param c The Context the view is running in.
         * @param attrs The attributes of the XML tag that is inflating the view.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // stayOnScreenOffset is read with getDimension, so it is in pixels. The TypedArray is
            // recycled once all values are read.
            final TypedArray array = c.obtainStyledAttributes(attrs,
                    R.styleable.ParallaxScrollView);
            scrollFactor = array.getFloat(R.styleable.ParallaxScrollView_parallaxScrollFactor,
                    DEFAULT_SCROLL_FACTOR);
            stayOnScreen = array.getBoolean(R.styleable.ParallaxScrollView_parallaxStayOnScreen,
                    false);
            stayOnScreenOffset = array.getDimension(
                    R.styleable.ParallaxScrollView_parallaxStayOnScreenOffset, 0);
            bringToFront = array.getBoolean(R.styleable.ParallaxScrollView_parallaxBringToFront,
                    false);
            reportScroll = array.getBoolean(R.styleable.ParallaxScrollView_parallaxReportScroll,
                    false);
            array.recycle();
        }

        /**
         * Creates a new set of layout parameters.
         *
         * @param source The existing layout parameters to copy values from.
         */
        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            // Only what the superclass constructor copies is taken; the parallax fields start at
            // their defaults.
            super(source);
        }

        /**
         * Creates a new set of layout parameters.
         *
         * @param source The existing layout parameters to copy values from.
         */
        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * Creates a new set of layout parameters.
         *
         * @param source The existing layout parameters to copy values from.
         */
        public LayoutParams(android.widget.FrameLayout.LayoutParams source) {
            super(source);
        }

        /**
         * Creates a new set of layout parameters, keeping weight, gravity and margins.
         *
         * @param source The existing layout parameters to copy values from.
         */
        public LayoutParams(LinearLayout.LayoutParams source) {
            super(source);
        }
    }
}
