/*
 * Shows market items in a grid with separate progress and content containers, and opens an item in
 * the market when its cell is tapped. onActivityCreated registers the container ids and resolves
 * the cached market, which onGridItemClick relies on. A tap plays a click animation on the tapped
 * view, then passes the adapter's item to the market. If the market reports failure, the error
 * dialog is shown.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.GridFragment;

public class SonySelectGridFragment extends GridFragment {

    private Market mMarket;

    public SonySelectGridFragment() {
        // Layout and grid view ids given to the base class.
        super(R.layout.sonyselect_grid_fragment, R.id.grid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        setProgressContainer(R.id.progressContainer);
        setContentContainerId(R.id.contentContainer);
        mMarket = MarketHelper.getMarket(activity);
    }

    @Override
    public void onGridItemClick(GridView grid, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity != null) {
            if (view != null) {
                Animator animator = AnimatorInflater.loadAnimator(activity, R.animator.grid_item_click);
                // Any running view animation is cleared before the animator is targeted at the
                // view.
                view.clearAnimation();
                animator.setTarget(view);
                animator.start();
            }
            ListAdapter adapter = getGridAdapter();
            if (adapter != null && adapter.getItem(position) != null) {
                // The cast assumes the grid adapter holds market items; a true result means the
                // market handled the item.
                if (!mMarket.onMarketItemClicked(activity, (Market.MarketItem) adapter.getItem(position))) {
                    MarketHelper.showErrorDialog(activity);
                }
            }
        }
    }
}
