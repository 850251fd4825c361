/*
 * A RecyclerView that lays out its items in a single horizontal row. When removed from its window
 * it makes a banner adapter stop its pending market load; any other adapter is left alone.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SonySelectBannerRecycler extends RecyclerView {

    public SonySelectBannerRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayoutManager layout = new LinearLayoutManager(context);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layout);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof SonySelectBannerAdapter) {
            ((SonySelectBannerAdapter) adapter).release();
        }
    }

}
