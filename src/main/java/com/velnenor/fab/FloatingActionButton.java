/*
 * Draws a round, checkable button whose background switches between a normal and a checked colour,
 * with an optional pressed-state elevation. When the checked state changes with animation, a
 * circular reveal grows from the last touch-down point in the new state's colour. When the reveal
 * ends, or when no animation runs, the view's background is swapped to match the state. The child
 * reveal view, the four drawables and the stored touch point are shared between onTouchEvent,
 * onCheckedChanged and hideReveal.
 */
package com.velnenor.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class FloatingActionButton extends CheckableFrameLayout {
    private static final String TRANSLATION_Z = "translationZ";
    private static final int INDEX_COLOR_ACCENT = 0;
    private static final int INDEX_COLOR_CONTROL_HIGHLIGHT = 1;

    private static final int[] COLOR_ATTRS = {android.R.attr.colorAccent, android.R.attr.colorControlHighlight};
    private static final int[] STATE_EMPTY = {};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};

    /**
     * The oval fills the view's current bounds, so a non-square view gets an ellipse. Together
     * with setClipToOutline, this also clips children such as the reveal view to the round shape.
     */
    private static final ViewOutlineProvider OVAL = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };

    /**
     * This child is added at index 0, so it draws beneath any other children. It stays GONE except
     * while a reveal is running.
     */
    private final View mRevealView;

    /**
     * Each field holds a plain oval in one of the two colours and is used only as the reveal
     * view's background.
     */
    private final Drawable mRevealNormal;
    private final Drawable mRevealChecked;
    /**
     * Either field may hold the background set from XML or style instead of a generated ripple;
     * the constructor decides which.
     */
    private Drawable mNormalBackground;
    private Drawable mCheckedBackground;

    /**
     * These hold view-local coordinates, truncated to int, from the most recent ACTION_DOWN. They
     * stay 0,0 until the first touch, so a programmatic toggle reveals from the top-left corner.
     */
    private int mRevealX;
    private int mRevealY;
    private Animator mRevealAnimator;
    /**
     * Animator.cancel also reports onAnimationEnd, which is why onCheckedChanged detaches this
     * listener before cancelling an old reveal.
     */
    private final Animator.AnimatorListener mListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hideReveal();
        }
    };

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Resources res = context.getResources();

        setOutlineProvider(OVAL);
        setClipToOutline(true);

        mRevealView = new View(context);
        mRevealView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mRevealView.setVisibility(View.GONE);
        // Index 0 places the reveal behind any content children.
        addView(mRevealView, 0);

        TypedArray colors = context.obtainStyledAttributes(attrs, COLOR_ATTRS, defStyleAttr, defStyleRes);
        ColorStateList colorAccent = colors.getColorStateList(INDEX_COLOR_ACCENT);
        ColorStateList colorControlHighlight = colors.getColorStateList(INDEX_COLOR_CONTROL_HIGHLIGHT);
        colors.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultFloatingActionButton, defStyleAttr, defStyleRes);
        try {

            // Without XML values, the normal colour falls back to the theme accent and the checked
            // colour to white.
            final int normal = a.getColor(R.styleable.DefaultFloatingActionButton_fabColor, colorAccent.getDefaultColor());
            final int checked = a.getColor(R.styleable.DefaultFloatingActionButton_fabCheckedColor, Color.WHITE);

            // The crossing is intended: onCheckedChanged picks mRevealNormal when becoming
            // checked, so the reveal grows in the checked colour. Likewise mRevealChecked, used
            // when becoming unchecked, grows in the normal colour.
            mRevealChecked = createReveal(normal);
            mRevealNormal = createReveal(checked);

            // An existing background is kept for the state the view starts in, and the other state
            // gets a ripple over a flat colour. For example, unchecked with an XML background
            // gives normal = XML background and checked = ripple. With no background, both states
            // become ripples.
            Drawable background = getBackground();
            mNormalBackground = isChecked() || background == null ?
                    new RippleDrawable(colorControlHighlight, new ColorDrawable(normal), null) : background;
            mCheckedBackground = isChecked() && background != null ?
                    background : new RippleDrawable(colorControlHighlight, new ColorDrawable(checked), null);
            setBackground(isChecked() ? mCheckedBackground : mNormalBackground);

            // A state animator from the style takes precedence. Otherwise the pressed elevation
            // defaults to 2dp, and 0 disables the animator entirely.
            if (getStateListAnimator() == null) {
                float dp2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, res.getDisplayMetrics());
                float elevation = a.getDimension(R.styleable.DefaultFloatingActionButton_fabPressedElevation, dp2);
                if (elevation != 0f) {
                    int duration = res.getInteger(android.R.integer.config_shortAnimTime);
                    StateListAnimator sla = new StateListAnimator();
                    // StateListAnimator uses the first matching entry, and the empty state set
                    // matches every state, so it must be added after the pressed entry.
                    sla.addState(STATE_PRESSED, ObjectAnimator.ofFloat(this, TRANSLATION_Z, elevation).setDuration(duration));
                    sla.addState(STATE_EMPTY, ObjectAnimator.ofFloat(this, TRANSLATION_Z, 0).setDuration(duration));
                    setStateListAnimator(sla);
                }
            }

        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is kept, so the reveal starts where the press began even if the
        // finger moved before release.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mRevealX = (int) event.getX();
            mRevealY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCheckedChanged(boolean checked, boolean animate) {
        // A running reveal is stopped first so two reveals never overlap; its listener is removed
        // so the cancel does not hide the new one.
        if (mRevealAnimator != null) {
            mRevealAnimator.removeListener(mListener);
            mRevealAnimator.cancel();
        }

        // A view that is not attached cannot run a circular reveal, so it gets the final
        // background directly.
        if (!isAttachedToWindow() || !animate) {
            hideReveal();
        } else {
            mRevealView.setVisibility(VISIBLE);
            mRevealView.setBackground(checked ? mRevealNormal : mRevealChecked);
            // The end radius equals the width, and no two points of a circle of diameter w lie
            // more than w apart. So the reveal covers the whole button from any start point inside
            // it.
            mRevealAnimator = ViewAnimationUtils.createCircularReveal(mRevealView, mRevealX, mRevealY, 0, getWidth());
            mRevealAnimator.addListener(mListener);
            mRevealAnimator.start();
        }
    }

    /**
     * This runs at the end of every reveal and on non-animated changes. It swaps the background to
     * the current state and refreshes drawable state so the new ripple reflects pressed and other
     * flags.
     */
    private void hideReveal() {
        mRevealView.setVisibility(GONE);
        setBackground(isChecked() ? mCheckedBackground : mNormalBackground);
        refreshDrawableState();
    }

    /**
     * The drawable is oval so the reveal colour matches the button shape even before clipping.
     */
    private Drawable createReveal(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }
}
