/*
 * Lets a ViewPager be switched off: while disabled it ignores swipes and swallows key presses, and
 * enabling it restores both.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A custom ViewPager that supports enabling/disabling of swiping.
 */
public class CustomViewPager extends ViewPager {
    // a dummy key listener that disables keyboard access
    private static final View.OnKeyListener DISABLE_KEYS = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Returning true consumes every key, so the pager's own arrow-key paging never runs.
            return true;
        }
    };

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, returning false leaves touches to the child views instead of starting a
        // page drag.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // disable keys if we're disabled
        setOnKeyListener(enabled ? null : DISABLE_KEYS);
    }
}
