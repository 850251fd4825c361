/*
 * Wraps a banner adapter as a list item of banner type with downloaded source.
 */
package com.velnenor.runtimeskinning.picker.items;

import com.velnenor.runtimeskinning.picker.sonyselect.SonySelectBannerAdapter;

/**
 * An item implementation providing a custom adapter using the banner type.
 */
public class Banner extends AbstractItem {

    private final SonySelectBannerAdapter mAdapter;

    public Banner(SonySelectBannerAdapter adapter) {
        super(ItemType.BANNER, SourceType.DOWNLOADED);
        mAdapter = adapter;
    }

    public SonySelectBannerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean equals(Object o) {
        // Any two banners are equal and share hash 1 whatever their adapters, so collections treat
        // all banners as one item; each banner's id is also 259.
        return o instanceof Banner;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        return sb.toString();
    }

}
