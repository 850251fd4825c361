/*
 * Supplies a RecyclerView with the items of the market's first featured category and forwards taps
 * on them to the market. startLoading asks the market for the featured selection when it is
 * supported and keeps the returned token. Its result callback stores category 0, refreshes the
 * adapter and reports whether anything loaded. Until that callback runs the item count is 0.
 * release cancels the load through the stored token; the banner recycler view calls it when it is
 * detached from its window.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.OnResultListener;

/**
 * An adapter for displaying the market banner.
 */
public class SonySelectBannerAdapter extends RecyclerView.Adapter<SonySelectViewHolder> {

    private final Context mContext;
    private final Market mMarket;
    /**
     * Token returned by the market's startLoading and needed to stop that load; null before
     * loading and after release.
     */
    private Object mMarketToken;
    /**
     * Category being shown; null until a load delivers at least one category, which keeps
     * getItemCount at 0.
     */
    private Market.MarketCategory mMarketCategory;

    public SonySelectBannerAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        // Uses the process-wide cached market resolved by MarketHelper.
        mMarket = MarketHelper.getMarket(context);
    }

    @Override
    public int getItemCount() {
        return mMarketCategory == null ? 0 : mMarketCategory.getNumberOfItems();
    }

    @Override
    public void onBindViewHolder(SonySelectViewHolder bannerViewHolder, int position) {
        Market.MarketItem item = mMarketCategory.getItem(position);
        // A null item means the position does not match the current category, which is reported as
        // an exception.
        if (item == null) {
            throw new IllegalArgumentException("Invalid position, " + position);
        }
        bannerViewHolder.bind(item);
    }

    @Override
    public SonySelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.sonyselect_banner_item, viewGroup, false);
        return new BannerViewHolder(root);
    }

    void release() {
        if (mMarketToken != null) {
            mMarket.stopLoading(mContext, mMarketToken);
            mMarketToken = null;
        }
    }

    /**
     * Positions without an item are ignored; when the market reports failure, the error dialog is
     * shown, but only for an Activity context.
     */
    void onClickMarketItem(int position) {
        Market.MarketItem item = mMarketCategory.getItem(position);
        if (item != null) {
            if (!mMarket.onMarketItemClicked(mContext, item)) {
                MarketHelper.showErrorDialog(mContext);
            }
        }
    }

    public void startLoading(final OnResultListener<Boolean> listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        // An unsupported featured selection reports false at once and leaves the token unset.
        if (mMarket.isSelectionSupported(mContext, Market.ThemeSelection.FEATURED)) {
            mMarketToken = mMarket.startLoading(mContext, Market.ThemeSelection.FEATURED, new OnResultListener<Market.MarketCategories>() {
                @Override
                public void onResult(Market.MarketCategories result) {
                    boolean loaded = false;
                    // A null or empty result clears the category, so notifyDataSetChanged empties
                    // the list.
                    if (result != null && result.getNumberOfCategories() != 0) {
                        mMarketCategory = result.getCategory(0);
                        loaded = true;
                    } else {
                        mMarketCategory = null;
                    }
                    // The adapter is refreshed before the listener is told, so the listener
                    // already sees the new item count.
                    notifyDataSetChanged();
                    listener.onResult(loaded);
                }
            });
        } else {
            listener.onResult(Boolean.FALSE);
        }
    }

    /**
     * A non-static inner class, so each click can call the adapter's onClickMarketItem with the
     * holder's current position.
     */
    private class BannerViewHolder extends SonySelectViewHolder implements View.OnClickListener {

        BannerViewHolder(View root) {
            super(root);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onClickMarketItem(getPosition());
        }

    }

}
