package com.velnenor.runtimeskinning.picker.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.runtimeskinning.core.R;

/**
 * Simple {@link ViewPager} tab strip.
 * Has customizable bottom divider, bottom indicator, item divider and tab layout.
 */
public class SlidingPagerTabStrip extends HorizontalScrollView {

    private final TabLayout mTabLayout;

    private ViewPager mViewPager;

    private int mFirstTabOffset;
    private int mBottomDividerThickness;
    private int mIndicatorThickness;
    private float mItemDividerHeight;

    private Paint mBottomDividerPaint;
    private Paint mItemDividerPaint;
    private Paint mIndicatorPaint;

    private int mTabLayoutResId;

    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mTabLayout.onTabClicked(v);
        }
    };

    /**
     * {@inheritDoc}
     */
    public SlidingPagerTabStrip(Context context) {
        this(context, null);
    }
    /**
     * {@inheritDoc}
     */
    public SlidingPagerTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * {@inheritDoc}
     */
    public SlidingPagerTabStrip(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        mTabLayout = new TabLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. With fillViewport the tab row stretches to
        // the viewport when the tabs are narrower than the strip.
        super.addView(mTabLayout, -1, -2);

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SlidingPagerTabStrip,
                0,
                0);

        // Indices into R.styleable.SlidingPagerTabStrip
        try {
            // A missing layout leaves 0, and getTabView() then throws once a pager is set.
            setTabLayout(ta.getResourceId(7, 0));
            setFirstTabOffset(ta.getDimensionPixelSize(
                    8,
                    0));
            setBottomDivider(newPaint(ta, 5),
                    ta.getDimensionPixelSize(6,
                            0));
            setIndicator(newPaint(ta, 0),
                    ta.getDimensionPixelSize(1,
                            0));

            // Color 0 yields a null paint, and then the stroke width is not read.
            Paint itemDividerPaint = newPaint(ta, 2);
            if (itemDividerPaint != null) {
                itemDividerPaint.setStrokeWidth(ta.getDimensionPixelSize(
                        4,
                        0));
            }
            // The float is a fraction of the strip height; see onDraw().
            setItemDivider(itemDividerPaint,
                    ta.getFloat(3, 0));
        } finally {
            ta.recycle();
        }
    }

    /**
     * Gets the {@link ViewPager} providing the content.
     * @return the pager or null.
     * @see #setViewPager(ViewPager)
     */
    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Sets the {@link ViewPager} providing the content.
     * @param pager the pager or null.
     * @throws IllegalArgumentException if pager is not null and {@link ViewPager#getAdapter()} is
     * null.
     * @see #getViewPager()
     */
    public void setViewPager(ViewPager pager) {
        // Rejected here because updateTabs() reads the adapter's page count and titles.
        if (pager != null && pager.getAdapter() == null) {
            throw new IllegalArgumentException("Cannot set a pager without an adapter");
        }

        if (mViewPager != null && mViewPager != pager) {
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = pager;
        updateTabs();
    }

    /**
     * Sets the first tab offset.
     * @param firstTabOffset the offset.
     */
    public void setFirstTabOffset(int firstTabOffset) {
        // Nothing is redrawn here; the offset applies from the next scroll.
        mFirstTabOffset = firstTabOffset;
    }

    /**
     * Sets the bottom divider.
     * @param paint the paint or null to disable.
     * @param thickness the thickness or 0 to disable.
     */
    public void setBottomDivider(Paint paint, int thickness) {
        mBottomDividerPaint = paint;
        mBottomDividerThickness = thickness;
        mTabLayout.invalidate();
    }

    /**
     * Sets the item dividers.
     * @param paint the paint or null to disable.
     * @param height the relative height or 0 to disable.
     */
    public void setItemDivider(Paint paint, float height) {
        mItemDividerPaint = paint;
        // No invalidate here, so the change shows on the next draw.
        mItemDividerHeight = height;
    }

    /**
     * Sets the indicator.
     * @param paint the paint or null to disable.
     * @param thickness the thickness or 0 to disable.
     */
    public void setIndicator(Paint paint, int thickness) {
        mIndicatorPaint = paint;
        mIndicatorThickness = thickness;
        mTabLayout.invalidate();
    }

    /**
     * Sets the tab layout. It must have a {@link android.widget.TextView} with id
     * {@link android.R.id#text1} to include the title.
     * @param layoutResId the layout resource id.
     */
    public void setTabLayout(int layoutResId) {
        mTabLayoutResId = layoutResId;
    }

    /**
     * Gets the view that a tab display.
     * @param position the item position.
     * @param title the page title.
     * @param parent the parent view.
     */
    protected View getTabView(int position, CharSequence title, ViewGroup parent) {
        if (mTabLayoutResId == 0) {
            throw new IllegalStateException("You have not called #setTabLayout(int)");
        }

        View result = LayoutInflater.from(getContext())
                .inflate(mTabLayoutResId, parent, false);
        ((TextView) result.findViewById(android.R.id.text1)).setText(title);
        return result;
    }

    private void updateTabs() {
        // Old tabs are removed first, so setting a pager again does not duplicate them.
        mTabLayout.removeAllViews();
        if (mViewPager != null) {
            PagerAdapter adapter = mViewPager.getAdapter();
            int c = adapter.getCount();
            for (int i = 0; i < c; i++) {
                View v = getTabView(i, adapter.getPageTitle(i), mTabLayout);
                v.setOnClickListener(mClickListener);
                mTabLayout.addView(v);
            }

            // This replaces any page change listener already set on the pager.
            mViewPager.setOnPageChangeListener(mTabLayout);
            // Scrolls straight to the pager's current page, without waiting for a page event.
            mTabLayout.onScrollToCurrent();
        }
    }

    private Paint newPaint(TypedArray a, int index) {
        // A missing or zero color disables the element by returning null.
        int color = a.getColor(index, 0);
        Paint result;
        if (color == 0) {
            result = null;
        } else {
            result = new Paint();
            result.setColor(color);
        }

        return result;
    }

    private class TabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {
        private int mState;
        private int mPosition;
        private float mOffset;

        TabLayout(Context context) {
            super(context);
            // LinearLayout skips onDraw() by default; the dividers and indicator need it.
            setWillNotDraw(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected() only jumps when no drag or settle is running. During
            // scrolling onPageScrolled() already moves the strip.
            mState = state;
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mPosition = position;
            mOffset = positionOffset;
            onScrollToChild(position, positionOffset, positionOffsetPixels);
        }
        @Override
        public void onPageSelected(int position) {
            if (mState == ViewPager.SCROLL_STATE_IDLE) {
                onScrollToChild(position, 0, 0);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Tab positions may have changed while detached, so the strip scrolls to the pager's
            // current page again.
            onScrollToCurrent();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int c = getChildCount();
            int height = getHeight();
            int width = getWidth();

            // Draw bottom divider
            if (mBottomDividerPaint != null && mBottomDividerThickness > 0) {
                canvas.drawRect(0,
                        height - mBottomDividerThickness,
                        width,
                        height,
                        mBottomDividerPaint);
            }

            if (c > 0) {

                // Draw indicator
                if (mIndicatorPaint != null && mIndicatorThickness > 0) {
                    // mPosition comes from the last onPageScrolled() or onScrollToCurrent() and is
                    // assumed to be a valid child index.
                    View v = getChildAt(mPosition);
                    int left = v.getLeft();
                    int right = v.getRight();

                    // The indicator slides between two tabs. For example, with offset 0.25, a tab
                    // spanning 0..100 and the next spanning 100..300, it spans 25..150.
                    if (mOffset > 0 && mPosition < c - 1) {
                        v = getChildAt(mPosition + 1);
                        left = (int) ((left * (1 - mOffset)) + (v.getLeft() * mOffset));
                        right = (int) ((right * (1 - mOffset)) + (v.getRight() * mOffset));
                    }

                    canvas.drawRect(left,
                            height - mIndicatorThickness,
                            right,
                            height,
                            mIndicatorPaint);
                }

                // Draw item dividers
                if (mItemDividerHeight != 0 && mItemDividerPaint != null) {
                    // For example, height 48 and factor 0.5 give a 24 px line starting at 12,
                    // centered vertically.
                    int itemHeight = (int) (height * mItemDividerHeight);
                    int top = (height - itemHeight) / 2;
                    // Dividers sit at each tab's right edge, skipping the last tab.
                    for (int i = 0; i < c - 1; i++) {
                        View v = getChildAt(i);
                        int right = v.getRight();
                        canvas.drawLine(right,
                                top,
                                right,
                                top + itemHeight,
                                mItemDividerPaint);
                    }
                }
            }
        }

        void onTabClicked(View tab) {
            int c = getChildCount();
            for (int i = 0; i < c; i++) {
                if (getChildAt(i) == tab) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }

        void onScrollToCurrent() {
            if (mViewPager != null) {
                mPosition = mViewPager.getCurrentItem();
                mOffset = 0;
                onScrollToChild(mPosition, 0, 0);
            }
        }

        private void onScrollToChild(int position, float positionOffset, int positionOffsetPixels) {
            int c = getChildCount();
            if (c != 0 && position < c) {
                View v = getChildAt(position);
                // For example, a 200 px tab at offset 0.5 shifts the scroll by 100 px toward the
                // next tab.
                int offsetWidth = (int) (v.getWidth() * positionOffset);
                int left = v.getLeft() + offsetWidth;

                // The first tab at rest stays flush at scroll 0. In every other case the target
                // tab is placed mFirstTabOffset pixels from the left edge, so part of the previous
                // tab stays visible.
                if (position > 0 || offsetWidth > 0) {
                    left -= mFirstTabOffset;
                }

                // Scroll the outer strip, not this layout
                SlidingPagerTabStrip.this.scrollTo(left, 0);
            }

            // Redrawn even when nothing scrolled, so the indicator follows the new mPosition and
            // mOffset.
            invalidate();
        }
    }
}
