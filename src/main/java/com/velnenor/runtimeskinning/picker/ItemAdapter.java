/*
 * Adapts a DataModel of picker items to a RecyclerView, using each item's type ordinal as the view
 * type and its id as a stable id. onCreateViewHolder maps the type back to one of four holders,
 * and onBindViewHolder sets the activated state before asking the holder to redraw itself. Clicks
 * on skin rows, market hint rows and the banner's action button are passed to the ItemListener
 * with the model, the position and the item. A hint row also removes itself from the model. Skin
 * previews are loaded from each package's icon and kept in BitmapCache.
 */
package com.velnenor.runtimeskinning.picker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.runtimeskinning.common.util.BitmapCache;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.items.Banner;
import com.velnenor.runtimeskinning.picker.items.Item;
import com.velnenor.runtimeskinning.picker.items.MarketHint;
import com.velnenor.runtimeskinning.picker.items.Separator;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.DataModel;
import com.velnenor.runtimeskinning.picker.util.OutlineUtil;
import com.velnenor.runtimeskinning.picker.util.SimpleRecylerAdapter;

public class ItemAdapter extends SimpleRecylerAdapter<Item, ItemAdapter.ItemViewHolder> {
    /**
     * One shared ACTION_CANCEL event at 0,0. It is fed to a hint row's TouchDelegate after the row
     * is removed, so a gesture the delegate was forwarding ends.
     */
    private static final MotionEvent CANCEL_DELEGATE =
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);

    private final ItemListener mListener;

    /**
     * Each callback receives the data model, the adapter position read from the clicked holder,
     * and the item found at that position.
     */
    interface ItemListener {
        void onSkinClicked(DataModel<Item> items, int position, Skin selected);

        void onHintClicked(DataModel<Item> items, int position, MarketHint selected);

        void onFloatingActionButtonClicked(
                DataModel<Item> items, int position, Item selected);
    }

    public ItemAdapter(final ItemListener listener) {
        mListener = listener;
        // Stable ids depend on getItemId returning a distinct, unchanging value for each item;
        // here that value comes from Item.getId.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(final int position) {
        final Item item = getDataModel().getItem(position);
        return item.getId();
    }

    @Override
    public int getItemViewType(final int position) {
        final Item item = getDataModel().getItem(position);
        // The ordinal is turned back into a type by Item.ItemType.valueOf(int) in
        // onCreateViewHolder, so the two methods must keep the same mapping.
        return item.getType().ordinal();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ItemViewHolder holder;
        final Item.ItemType type = Item.ItemType.valueOf(viewType);
        switch (type) {
            case BANNER:
                holder = new BannerViewHolder(parent, R.layout.item_banner);
                break;
            case SKIN:
                holder = new SkinViewHolder(parent, R.layout.item_skin);
                break;
            case SEPARATOR:
                holder = new SeparatorViewHolder(parent, R.layout.item_separator);
                break;
            case MARKET_HINT:
                holder = new HintViewHolder(parent, R.layout.item_market_hint);
                break;
            default:
                // Any type without a holder above, such as a new enum constant, ends here and
                // throws.
                throw new IllegalArgumentException("Unknown view type");
        }
        return holder;
    }

    @Override
    protected void onBindViewHolder(final ItemViewHolder viewHolder, final Item item,
            final int position, final boolean checked, final boolean activated) {
        // This must run before updateView, because SkinViewHolder reads itemView.isActivated() to
        // choose which title to show.
        viewHolder.itemView.setActivated(activated);
        viewHolder.updateView(item, checked);
    }

    @Override
    protected long getId(final Item item) {
        return item.getId();
    }

    /**
     * Scans linearly and returns the first Skin whose package name equals name. It returns -1 when
     * there is no match or no model, and a null name throws.
     */
    public int getSkinPosition(final String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }

        int position = -1;

        final DataModel<Item> model = getDataModel();
        if (model != null) {
            final int size = model.getItemCount();
            Item item;
            for (int i = 0; i < size; i++) {
                item = model.getItem(i);
                if (item instanceof Skin && TextUtils.equals(
                        name, ((Skin) item).getPackageInfo().packageName)) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Returns the index of the first Skin, or -1. For example, with a banner at 0, a hint at 1 and
     * a separator at 2, a skin at 3 gives 3.
     */
    public int getFirstSkinPosition() {
        int position = -1;

        final DataModel<Item> model = getDataModel();
        if (model != null) {
            final int size = model.getItemCount();
            Item item;
            for (int i = 0; i < size; i++) {
                item = model.getItem(i);
                if (item instanceof Skin) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(final ViewGroup parent, final int viewId) {
            // The view is inflated without being attached to the parent, so that the RecyclerView
            // can add it itself. The default updateView draws nothing, which is all a hint row
            // needs.
            super(LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false));
        }

        void updateView(final Item item, final boolean checked) {
        }
    }

    /**
     * Both the whole row and the dismiss view are clickable. A row click reports the hint and then
     * removes it, while a dismiss click only removes it.
     */
    class HintViewHolder extends ItemViewHolder implements View.OnClickListener {
        private final View mDismiss;

        private TouchDelegate mDelegate;

        HintViewHolder(final ViewGroup parent, final int viewId) {
            super(parent, viewId);
            itemView.setOnClickListener(this);
            mDismiss = itemView.findViewById(R.id.marketHintDismiss);
            mDismiss.setOnClickListener(this);
            // Posted so that it runs after layout, when getHitRect returns real bounds. The touch
            // area grows by 32dp on every side: at density 2, max is 64px, so a hit rect of
            // (100,10)-(148,58) becomes (36,-54)-(212,122).
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    final int max =
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 32,
                                    mDismiss.getResources().getDisplayMetrics());

                    final Rect area = new Rect();
                    mDismiss.getHitRect(area);
                    area.top -= max;
                    area.bottom += max;
                    area.left -= max;
                    area.right += max;

                    mDelegate = new TouchDelegate(area, mDismiss);
                    itemView.setTouchDelegate(mDelegate);
                }
            });
        }

        @Override
        public void onClick(final View view) {
            final int position = getPosition();
            final DataModel<Item> model = getDataModel();
            if (model != null) {
                if (view != mDismiss) {
                    final Item item = model.getItem(position);
                    if (item instanceof MarketHint) {
                        mListener.onHintClicked(model, position, (MarketHint) item);
                    }
                }
                // With ItemDataModel, removing a MarketHint also stores a preference, so the hint
                // is not added again when the list is rebuilt.
                model.removeItem(position);
                notifyItemRemoved(position);
                // The delegate exists only after the posted runnable has run; before that there is
                // nothing to cancel.
                if (mDelegate != null) {
                    mDelegate.onTouchEvent(CANCEL_DELEGATE);
                }
            }
        }
    }

    /**
     * Binds a nested RecyclerView to the Banner's adapter, and forwards clicks on the optional
     * floating action button.
     */
    class BannerViewHolder extends ItemViewHolder implements View.OnClickListener {
        private final RecyclerView mRecycler;
        private final View mFloatingActionButton;

        BannerViewHolder(final ViewGroup parent, final int viewId) {
            super(parent, viewId);

            mRecycler = (RecyclerView) itemView.findViewById(R.id.bannerRecyclerView);
            mFloatingActionButton = itemView.findViewById(R.id.fab_get_more_themes);
            
            if (mFloatingActionButton != null) {
                mFloatingActionButton.setOnClickListener(this);
            }
        }

        @Override
        void updateView(final Item item, final boolean checked) {
            // Only the first bind sets the adapter. A recycled holder keeps the adapter of the
            // first Banner it was bound to.
            if (mRecycler.getAdapter() == null) {
                final Banner banner = (Banner) item;
                mRecycler.setAdapter(banner.getAdapter());
            }
        }

        @Override
        public void onClick(View view) {
            final DataModel<Item> model = getDataModel();
            if (model != null) {
                final int position = getPosition();
                final Item item = model.getItem(position);
                // The item passed is whatever sits at the banner row's position; no type check is
                // made.
                mListener.onFloatingActionButtonClicked(model, position, item);
            }
        }
    }

    /**
     * Shows a skin's name, its checked state and a circular preview image, and reports row clicks
     * as skin selections.
     */
    class SkinViewHolder extends ItemViewHolder implements View.OnClickListener {
        private final CheckedTextView mTitle;
        private final CheckedTextView mTitleActivated;
        private final ImageView mImage;

        SkinViewHolder(final ViewGroup parent, final int viewId) {
            super(parent, viewId);
            itemView.setOnClickListener(this);
            mTitle = (CheckedTextView) itemView.findViewById(R.id.skinTitle);
            mTitleActivated =
                    (CheckedTextView) itemView.findViewById(R.id.skinTitleActivated);
            mImage = (ImageView) itemView.findViewById(R.id.skinImage);
            // Clips the preview to a circle once, at creation, so that each bind only changes the
            // drawable.
            OutlineUtil.setCircularOutline(mImage);
        }

        @Override
        public void onClick(final View view) {
            final DataModel<Item> model = getDataModel();
            if (model != null) {
                final int position = getPosition();
                final Item item = model.getItem(position);
                if (item instanceof Skin) {
                    mListener.onSkinClicked(model, position, (Skin) item);
                }
            }
        }

        @Override
        void updateView(final Item item, final boolean checked) {
            final Skin skin = (Skin) item;
            final Context context = itemView.getContext();

            mTitle.setText(skin.getName(context));
            mTitle.setChecked(checked);

            // The activated title is optional in the layout. When it is present, exactly one of
            // the two titles is visible, depending on whether the row is activated, and both carry
            // the checked state.
            if (mTitleActivated != null) {
                mTitleActivated.setText(skin.getName(context));
                mTitleActivated.setChecked(checked);
                mTitleActivated.setVisibility(itemView.isActivated() ? View.VISIBLE
                        : View.GONE);
                mTitle.setVisibility(itemView.isActivated() ? View.GONE : View.VISIBLE);
            }

            mImage.setImageDrawable(getPreview(context, skin.getPackageInfo()));
        }

        /**
         * Returns null when the package has no application info or its icon id is 0. Otherwise it
         * looks in the cache under packageName#iconId (for example "pkg#5") and loads the icon
         * only on a miss. A failed load logs a warning and returns null without caching anything.
         */
        protected Drawable getPreview(final Context context, final PackageInfo pkgInfo) {
            Drawable d = null;

            if (pkgInfo.applicationInfo == null || pkgInfo.applicationInfo.icon == 0) {
                // Return early if we have no preview.
                return d;
            }

            // Return early if we have a cached version.
            final String cacheKey =
                    pkgInfo.applicationInfo.packageName + '#' + pkgInfo.applicationInfo.icon;
            d = BitmapCache.getDrawable(cacheKey);
            if (d != null) {
                return d;
            }

            try {
                d = pkgInfo.applicationInfo.loadIcon(context.getPackageManager());
                if (d != null) {
                    BitmapCache.putDrawable(cacheKey, d);
                }
            } catch (final Resources.NotFoundException e) {
                Log.w(Constants.TAG, "Error loading preview", e);
            }

            return d;
        }
    }

    /**
     * The first separator (order 0) has no background; every later separator gets back the
     * background the layout gave it.
     */
    static class SeparatorViewHolder extends ItemViewHolder {
        private final TextView mTitle;
        private final Drawable mBackground;

        SeparatorViewHolder(final ViewGroup parent, final int viewId) {
            super(parent, viewId);
            mTitle = (TextView) itemView.findViewById(R.id.separatorTitle);
            // The layout's background is captured once here, because setBackground(null) in
            // updateView would otherwise lose it for good.
            mBackground = mTitle.getBackground();
        }

        @Override
        void updateView(final Item item, final boolean checked) {
            final Separator separator = (Separator) item;

            if (separator.getOrder() == 0) {
                mTitle.setBackground(null);
            } else {
                mTitle.setBackground(mBackground);
            }

            mTitle.setText(item.getName(itemView.getContext()));
        }
    }
}
