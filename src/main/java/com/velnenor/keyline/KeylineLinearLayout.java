/*
 * Lets a LinearLayout child take one dimension as a fraction of the parent's measure spec, read
 * from the keylineWidth and keylineHeight attributes. Its LayoutParams extends LinearLayout's, so
 * weight and gravity still apply, and keeps both fractions as NaN until inflation sets them,
 * zeroing the matching width or height. Each time a child is measured through
 * measureChildWithMargins, any set fraction is converted into pixels in the child's params before
 * LinearLayout's own measuring runs. checkLayoutParams and generateLayoutParams keep every child
 * on this LayoutParams type so the cast there holds.
 */
package com.velnenor.keyline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.parallax.R;

/**
 * A LinearLayout derivative which allows you to lay out views under Keyline specification.
 */
public class KeylineLinearLayout extends LinearLayout {

    /** {@inheritDoc} */
    public KeylineLinearLayout(Context context) {
        this(context, null, 0);
    }

    /** {@inheritDoc} */
    public KeylineLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** {@inheritDoc} */
    public KeylineLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /** {@inheritDoc} */
    public KeylineLinearLayout(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ---- Layout definitions ----

    /** Creates default layout parameters. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params has NaN fractions and behaves as an ordinary LinearLayout
        // child.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Creates specialized LayoutParams for KeylineLinearLayout. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** @hide */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params type is rejected here, so the framework rebuilds it through
        // generateLayoutParams when the child is added.
        return p instanceof LayoutParams;
    }

    /** @hide */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // A LinearLayout.LayoutParams source goes through its own copy constructor, so its weight,
        // gravity and margins are kept. Fractions are not carried over and stay NaN.
        if (p instanceof LinearLayout.LayoutParams) {
            return new LayoutParams((LinearLayout.LayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /** Specialized LayoutParams for KeylineLinearLayouts. */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        /** Fraction of parent width the child should have */
        public float widthFraction = Float.NaN;

        /** Fraction of parent height the child should have */
        public float heightFraction = Float.NaN;

        /** {@inheritDoc} */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** {@inheritDoc} */
        public LayoutParams(int width, int height, int gravity) {
            // The gravity given here is the child's layout gravity inside the linear layout.
            super(width, height, gravity);
        }

        /** {@inheritDoc} */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Weight and gravity are read by the super constructor; only the two fractions are
            // read here, as NaN when missing.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.KeylineLinearLayout);
            widthFraction =
                    a.getFloat(R.styleable.KeylineLinearLayout_keylineWidth, Float.NaN);
            heightFraction =
                    a.getFloat(R.styleable.KeylineLinearLayout_keylineHeight, Float.NaN);
            if (!Float.isNaN(widthFraction)) {
                // Zero replaces the XML width; it becomes a real size only if the parent's height
                // spec is EXACTLY during measuring, and otherwise stays 0.
                width = 0;
            }
            if (!Float.isNaN(heightFraction)) {
                height = 0;
            }
            a.recycle();
        }

        /** {@inheritDoc} */
        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        /** {@inheritDoc} */
        public LayoutParams(LinearLayout.LayoutParams source) {
            super(source);
        }

        /** {@inheritDoc} */
        public LayoutParams(LayoutParams params) {
            super(params);
            // Fractions survive only through this copy constructor; the others leave them NaN.
            this.widthFraction = params.widthFraction;
            this.heightFraction = params.heightFraction;
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void measureChildWithMargins(
            View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
            int heightUsed) {
        LayoutParams p = (LayoutParams) child.getLayoutParams();
        // The height comes from the parent's width spec: heightFraction 0.25 with an EXACTLY width
        // of 720 px sets p.height to 180.
        if (!Float.isNaN(p.heightFraction) &&
                MeasureSpec.getMode(parentWidthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Truncation by the cast drops any fraction of a pixel; the result is kept in the
            // child's params and recomputed on each pass.
            p.height = (int) (p.heightFraction * MeasureSpec.getSize(parentWidthMeasureSpec));
        }
        // The width mirrors this, taken from the parent's height spec and only when that spec is
        // EXACTLY.
        if (!Float.isNaN(p.widthFraction) &&
                MeasureSpec.getMode(parentHeightMeasureSpec) == MeasureSpec.EXACTLY) {
            p.width = (int) (p.widthFraction * MeasureSpec.getSize(parentHeightMeasureSpec));
        }
        // LinearLayout measures the child with these sizes, and a weight set in the same params
        // can still add to them.
        super.measureChildWithMargins(child, parentWidthMeasureSpec,
                widthUsed, parentHeightMeasureSpec, heightUsed);
    }

}
