/*
 * Base holder for one market item tile: it looks up the name, vendor, preview and click-target
 * views once. bind fills the texts and starts an asynchronous icon load, and the click listener
 * goes on both the root view and the click target.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;

abstract class SonySelectViewHolder extends RecyclerView.ViewHolder {
    private final TextView mName;
    private final TextView mVendorName;
    private final NetworkImageView mPreview;
    private final View mClickTarget;

    SonySelectViewHolder(View itemView) {
        super(itemView);

        mName = (TextView) itemView.findViewById(R.id.bannerThemeName);
        mVendorName = (TextView) itemView.findViewById(R.id.bannerVendorName);
        mPreview = (NetworkImageView) itemView.findViewById(R.id.bannerPreview);
        mClickTarget = itemView.findViewById(R.id.bannerClickTarget);
    }

    void bind(Market.MarketItem item) {
        mName.setText(item.getName());
        mVendorName.setText(item.getProvider());
        // Placeholders are set before the load starts, so one shows while loading and another if
        // loading fails.
        mPreview.setDefaultImageResId(R.drawable.sonyselect_theme_loading);
        mPreview.setErrorImageResId(R.drawable.sonyselect_theme_broken);
        item.getIconAsync(mPreview);
    }

    void setOnClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
        mClickTarget.setOnClickListener(clickListener);
    }
}
