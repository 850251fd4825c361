/*
 * Builds the picker's flat item list in one pass at construction. The list holds an optional
 * market hint, followed by skins sorted by the comparator and grouped by source, with a numbered
 * Separator before each group. setBanner later inserts or replaces a banner at the top. DataModel
 * access is bounds-checked and returns null outside the list. Removing the market hint records a
 * flag in private shared preferences, so later rebuilds leave the hint out.
 */
package com.velnenor.runtimeskinning.picker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.common.util.BitmapCache;
import com.velnenor.runtimeskinning.picker.items.Banner;
import com.velnenor.runtimeskinning.picker.items.Item;
import com.velnenor.runtimeskinning.picker.items.MarketHint;
import com.velnenor.runtimeskinning.picker.items.Separator;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.DataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemDataModel extends ArrayList<Item> implements DataModel<Item> {
    /**
     * The preference key that is set to true once the market hint has been removed.
     */
    private static final String HIDE_MARKET_HINT = "ItemDataModel.hideMarketHint";
    private final Context mContext;
    private final Comparator<Item> mComparator;
    private final boolean mSonySelectSupported;

    private Banner mBanner;

    public ItemDataModel(final Context context, final boolean sonySelectSupported,
            final Comparator<Item> comparator, final List<Skin> skins) {
        // Skins may be null or empty; only context and comparator are required.
        if (context == null || comparator == null) {
            throw new IllegalArgumentException();
        }

        mContext = context;
        mSonySelectSupported = sonySelectSupported;
        mComparator = comparator;

        setSkins(skins);
    }

    /**
     * Returns 0 when a new non-null banner is inserted at the top. It returns -1 when the banner
     * is unchanged or is being cleared, and any old banner is removed either way.
     */
    public int setBanner(final Banner banner) {
        int position = -1;

        if (mBanner != banner) {
            if (mBanner != null) {
                remove(mBanner);
            }
            mBanner = banner;
            if (mBanner != null) {
                add(0, mBanner);
                position = 0;
            }
        }

        return position;
    }

    private void setSkins(final List<Skin> skins) {
        clear();
        // The list is rebuilt, so cached previews are dropped and are reloaded on the next bind.
        BitmapCache.clear();

        // setSkins is reached only from the constructor, where mBanner is still null, so this adds
        // nothing there.
        if (mBanner != null) {
            add(mBanner);
        }

        if (skins != null && !skins.isEmpty()) {
            // Sorting works on a copy, so the caller's list keeps its order.
            final List<Item> list = new ArrayList<Item>(skins);

            if (mSonySelectSupported
                    && !getPreferences().getBoolean(HIDE_MARKET_HINT, false)) {
                add(MarketHint.INSTANCE);
            }

            Collections.sort(list, mComparator);

            int order = 0;
            Item.SourceType source = null;
            MarketHint hint = null;
            Item.SourceType origin;
            // A new group starts whenever the source changes; for example, sorted sources A, A, B
            // give Separator(A,0), a1, a2, Separator(B,1), b1. A MARKET_HINT that opens a group is
            // held back and added only if the next item starts another group, just before that
            // group's separator.
            for (final Item item : list) {
                origin = item.getSource();
                if (hint != null && source != origin) {
                    add(hint);
                }
                hint = null;

                if (source != origin) {
                    source = origin;
                    if (item.getType() == Item.ItemType.MARKET_HINT) {
                        hint = (MarketHint) item;
                    }
                    add(new Separator(source, order++));
                }

                if (item.getType() != Item.ItemType.MARKET_HINT) {
                    add(item);
                }
            }
        } else if (mSonySelectSupported) {
            add(MarketHint.INSTANCE);
        }
    }

    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public Item getItem(final int position) {
        Item item = null;

        // Both -1 and size() fall outside this range and yield null.
        if (position > -1 && position < size()) {
            item = get(position);
        }

        return item;
    }

    @Override
    public Item removeItem(final int position) {
        Item item = null;

        // An out-of-range position returns null and changes nothing. The preference write uses
        // apply, so it happens asynchronously.
        if (position > -1 && position < size()) {
            item = remove(position);
            if (item != null && item.getType() == Item.ItemType.MARKET_HINT) {
                getPreferences().edit().putBoolean(HIDE_MARKET_HINT, true).apply();
            }
        }

        return item;
    }

    /**
     * Returns the first Skin whose package name matches, or null. Because TextUtils.equals treats
     * two nulls as equal, a null name matches a skin with a null package name.
     */
    public Skin getSkin(final String packageName) {
        Skin skin = null;
        for (final Item item : this) {
            if (item instanceof Skin
                    && TextUtils.equals(packageName,
                            ((Skin) item).getPackageInfo().packageName)) {
                skin = (Skin) item;
                break;
            }
        }
        return skin;
    }

    @Override
    public int getPosition(final Item item) {
        // Uses equals through indexOf and returns -1 when the item is absent.
        return indexOf(item);
    }

    private SharedPreferences getPreferences() {
        // Opens a private preferences file that is separate from the app's default preferences.
        return mContext.getSharedPreferences("pickerinfo.v1", Context.MODE_PRIVATE);
    }
}
