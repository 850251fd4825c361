package com.velnenor.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A FrameLayout with a checked state, shown to its drawables as state_checked. Clicks do not
 * toggle it; subclasses hear of each change through {@link #onCheckedChanged(boolean, boolean)}.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            onCheckedChanged(checked, true);
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * Called when the checked state has changed.
     *
     * @param checked The new state.
     * @param animate Whether the change may be animated.
     */
    protected void onCheckedChanged(boolean checked, boolean animate) {
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, STATE_CHECKED);
        }
        return state;
    }
}
