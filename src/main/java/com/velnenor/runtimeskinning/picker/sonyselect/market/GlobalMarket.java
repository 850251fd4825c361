/*
 * Serves the built-in theme market: it checks support, launches the in-app browsing activity,
 * loads theme categories and handles item and link clicks. startLoading takes the cached
 * SonySelectClient for the chosen ThemeSelection from SonySelectHelper and registers a
 * FeaturedCategoryLoader or AllCategoriesLoader as its listener. It then returns a Token holding
 * the client's load id and the selection, which stopLoading needs to find the same client and
 * cancel. On success a loader wraps each ThemeCategory in a MarketCategoryImpl of MarketItemImpl
 * objects, collects search words in MarketCategoriesImpl and hands it to the caller's listener; on
 * error the listener gets null. An item click opens the theme's download URI and reports a
 * download event to Analytics keyed on the item's selection.
 */
package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velnenor.runtimeskinning.common.analytics.Analytics;
import com.velnenor.runtimeskinning.common.analytics.DownloadTrigger;
import com.velnenor.runtimeskinning.picker.sonyselect.SonySelectActivity;
import com.velnenor.runtimeskinning.picker.util.OnResultListener;
import com.velnenor.runtimeskinning.sonyselect.BaseException;
import com.velnenor.runtimeskinning.sonyselect.DownloadableTheme;
import com.velnenor.runtimeskinning.sonyselect.SonySelectClient;
import com.velnenor.runtimeskinning.sonyselect.SonySelectResult;
import com.velnenor.runtimeskinning.sonyselect.ThemeCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handle global market.
 */
public class GlobalMarket extends AbstractMarket {

    /**
     * Support needs no installed app or broadcast receiver, so any non-null context yields true; a
     * null context still throws IllegalArgumentException.
     */
    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            // We have built in support for Sony Select without any external dependencies.
            return true;
        }
    }

    @Override
    public boolean isSelectionSupported(Context context, ThemeSelection market) {
        if ((context == null) || (market == null)) {
            throw new IllegalArgumentException();
        } else if (!isSupported(context)) {
            return false;
        } else {
            // Only FEATURED and ALL return true, the same two cases startLoading has loaders for;
            // any other constant falls to the default branch and returns false.
            switch (market) {
                case ALL:
                case FEATURED:
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public boolean isValidMarketUri(Context context, Uri uri) {
        if ((context == null) || (uri == null)) {
            throw new IllegalArgumentException();
        } else if (!"market".equals(uri.getScheme()) || !"details".equals(uri.getHost())
                || TextUtils.isEmpty(uri.getQueryParameter("id"))) {
            // Reached when the scheme is not market, the host is not details, or the id parameter
            // is missing or empty; for example a URI whose host is search returns false without
            // ever querying the PackageManager.
            return false;
        } else {
            // The URI is only valid if some activity can view it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the match to activities declaring the default category,
            // the ones an implicit startActivity can reach, so true means onMarketLinkClicked has
            // a target to start.
            return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        }
    }

    @Override
    public boolean launch(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        } else {
            // An explicit intent to the in-app SonySelectActivity, so no external app is needed;
            // true is returned once startActivity returns.
            Intent sonySelect = new Intent(activity, SonySelectActivity.class);
            activity.startActivity(sonySelect);
            return true;
        }
    }

    @Override
    public Object startLoading(Context context, ThemeSelection selection,
            OnResultListener<MarketCategories> listener) {
        if ((context == null) || (selection == null) || (listener == null)) {
            throw new IllegalArgumentException();
        } else {
            // The client comes from SonySelectHelper's per-selection cache, so repeated loads
            // reuse one instance per selection, or a single shared instance if
            // SonySelectHelper.initialize installed one.
            SonySelectClient client = SonySelectHelper.getClient(context, selection);
            SonySelectClient.LoaderListener loaderListener;
            switch (selection) {
                case FEATURED:
                    loaderListener = new FeaturedCategoryLoader(context, client, listener);
                    break;
                case ALL:
                    loaderListener = new AllCategoriesLoader(context, client, listener);
                    break;
                default:
                    // Also satisfies Java's definite-assignment rule for loaderListener; with only
                    // FEATURED and ALL declared, this branch is not reached.
                    throw new IllegalArgumentException("Unsupported selection, " + selection);
            }
            // The id from the client is the only handle for cancelling, and pairing it with the
            // selection lets stopLoading look up the client the load was started on.
            int id = client.startLoading(loaderListener);
            return new Token(id, selection);
        }
    }

    @Override
    public void stopLoading(Context context, Object token) {
        // Any object not created by startLoading, including null, is rejected; the context is
        // passed on to SonySelectHelper, which throws for a null context.
        if (!(token instanceof Token)) {
            throw new IllegalArgumentException("Invalid token");
        } else {
            Token loaderToken = (Token) token;
            SonySelectClient client = SonySelectHelper.getClient(context, loaderToken.selection);
            // Cancels by the stored id on the client looked up by the stored selection, normally
            // the same cached instance that startLoading used.
            client.cancelLoading(loaderToken.id);
        }
    }

    @Override
    public boolean onMarketItemClicked(Context context, MarketItem item) {
        // Items from other Market implementations are rejected because the selection and tracking
        // name used below are only available on MarketItemImpl.
        if ((context == null) || !(item instanceof MarketItemImpl)) {
            throw new IllegalArgumentException();
        }
        // The theme's download URI string is viewed through an implicit intent; CATEGORY_DEFAULT
        // is the category startActivity requires of implicit targets.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getDownloadUri()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Analytics is only reported after startActivity returns without throwing, so a failed
            // launch records no download.
            context.startActivity(intent);

            MarketItemImpl marketItemImp = (MarketItemImpl) item;
            ThemeSelection selection = marketItemImp.getSelection();
            // The loaders always tag items with FEATURED or ALL; the check keeps a null selection
            // out of the switch, where a null enum would throw NullPointerException.
            if (selection != null) {

                DownloadTrigger trigger;
                // Maps ALL to LIST and FEATURED to BANNER, so the analytics event tells a download
                // from the full list apart from one from the featured category; any other value
                // leaves the trigger null.
                switch (selection) {
                    case ALL:
                        trigger = DownloadTrigger.LIST;
                        break;
                    case FEATURED:
                        trigger = DownloadTrigger.BANNER;
                        break;
                    default:
                        trigger = null;
                }

                String downloadCategory = marketItemImp.getCategoryTrackingName();
                // Analytics.getInstance is looked up with the caller's context on each click, and
                // the category tracking name comes from the underlying theme.
                Analytics.getInstance(context).trackSkinDownload(trigger, downloadCategory);
            }

        } catch (ActivityNotFoundException e) {
            Log.w("skin-core/skin-selector", "Could not start " + intent, e);
            // After logging, the AbstractMarket result is returned, which is false here because
            // context and item were already checked to be non-null.
            return super.onMarketItemClicked(context, item);
        }
        return true;
    }

    @Override
    public boolean onMarketLinkClicked(Context context, Uri uri) {
        // isValidMarketUri runs first, so a URI that fails its checks, including one that no
        // activity can view, throws instead of returning false.
        if ((context == null) || (uri == null) || !isValidMarketUri(context, uri)) {
            throw new IllegalArgumentException();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            boolean success;
            // Starting can still throw ActivityNotFoundException even though isValidMarketUri
            // resolved an activity; that case is caught and reported as false.
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Static accessor for callers holding only the MarketItem interface; an item not built by this
     * class throws IllegalArgumentException.
     */
    public static String getCategoryTrackingName (MarketItem item) {
        if (!(item instanceof MarketItemImpl)) {
            throw new IllegalArgumentException();
        } else {
            return ((MarketItemImpl) item).getCategoryTrackingName();
        }
    }

    /**
     * Selection loader for all categories.
     */
    private static class AllCategoriesLoader extends CategoryLoader {

        /**
         * Creates a new instance.
         *
         * @param context The context to use.
         * @param client The client to use.
         * @param listener The listener to deliver the categories to.
         */
        AllCategoriesLoader(Context context, SonySelectClient client,
                OnResultListener<MarketCategories> listener) {
            super(context, client, listener);
        }

        /**
         * Converts every returned category in order, tagging items with ALL and the MEDIUM icon
         * size and giving them the client's image loader; an empty result delivers an empty
         * MarketCategoriesImpl, not null.
         */
        @Override
        public void onFinished(SonySelectResult result) {
            List<ThemeCategory> themeCategories = result.getThemeCategories();
            List<MarketCategory> categories = new ArrayList<MarketCategory>(themeCategories.size());
            for (ThemeCategory themeCategory : themeCategories) {
                MarketCategory marketCategory =
                        MarketCategoryImpl.fromThemeCategory(themeCategory, ThemeSelection.ALL,
                                DownloadableTheme.IconSize.MEDIUM, mClient.getImageLoader());
                categories.add(marketCategory);
            }
            mListener.onResult(new MarketCategoriesImpl(categories));
        }
    }

    /**
     * Selection loader implementation for featured category.
     */
    private static class FeaturedCategoryLoader extends CategoryLoader {

        /**
         * Creates a new instance.
         *
         * @param context The context to use.
         * @param client The client to fetch the categories from.
         * @param listener The listener to deliver the category to.
         */
        FeaturedCategoryLoader(Context context, SonySelectClient client,
                OnResultListener<MarketCategories> listener) {
            super(context, client, listener);
        }

        /**
         * Keeps only the first returned category: three categories give a one-element list holding
         * the first, and none gives an empty list, so null reaches the listener only through
         * onError.
         */
        @Override
        public void onFinished(SonySelectResult result) {
            List<ThemeCategory> categories = result.getThemeCategories();
            List<MarketCategory> featuredCategory = new ArrayList<MarketCategory>
                    (1);
            if (!categories.isEmpty()) {
                MarketCategory category =
                        MarketCategoryImpl.fromThemeCategory(categories.get(0),
                                ThemeSelection.FEATURED,
                                DownloadableTheme.IconSize.MEDIUM, mClient.getImageLoader());
                featuredCategory.add(category);
            }
            mListener.onResult(new MarketCategoriesImpl(featuredCategory));
        }
    }

    /**
     * Base class for category loaders.
     */
    private abstract static class CategoryLoader implements SonySelectClient.LoaderListener {

        /**
         * Shared by both loaders: mClient supplies the image loader for the items and mListener
         * receives the finished MarketCategories.
         */
        final Context mContext;
        final SonySelectClient mClient;
        final OnResultListener<MarketCategories> mListener;

        /**
         * Creates a new instance.
         *
         * @param context The context to use.
         * @param client The client to use.
         * @param listener The listener to deliver the categories to.
         */
        CategoryLoader(Context context, SonySelectClient client,
                OnResultListener<MarketCategories> listener) {
            mContext = context;
            mClient = client;
            mListener = listener;
        }

        @Override
        public void onError(BaseException exception) {
            Log.w("skin-core/sony-select", "Problem loading categories from Sony Select", exception);
            // A null result is how listeners learn that loading failed; both onFinished
            // implementations deliver a non-null MarketCategoriesImpl.
            mListener.onResult(null);
        }
    }

    /**
     * Class specifying how the downloadable theme is associated with the market.
     */
    private static class MarketCategoriesImpl implements MarketCategories {
        /**
         * The list passed in is stored as is, without copying, so the loader's list backs the
         * categories directly.
         */
        private final List<MarketCategory> mItems;
        /**
         * A TreeSet keeps suggestions free of duplicates and in natural string order.
         */
        private final TreeSet<String> mSuggestions;

        /**
         * Initialize the list structure that creates the hierarchy
         * loader-->categories-->items(themes).
         *
         * @param items A {@link List} containing all themes for each category.
         */
        MarketCategoriesImpl(List<MarketCategory> items) {
            mItems = items;
            mSuggestions = new TreeSet<String>();
            // Suggestions are built once here from each item's provider and name, so later changes
            // to the category lists are not reflected.
            for (MarketCategory market : mItems) {
                int size = market.getNumberOfItems();
                for (int index = 0; index < size; index++) {
                    MarketItem item = market.getItem(index);
                    addSuggestions(mSuggestions, item.getProvider());
                    addSuggestions(mSuggestions, item.getName());
                }
            }
        }

        @Override
        public MarketCategory getCategory(int index) {
            // An index that is negative or at least the size returns null instead of throwing.
            return (index > -1 && index < mItems.size()) ? mItems.get(index) : null;
        }

        @Override
        public int getNumberOfCategories() {
            return mItems.size();
        }

        @Override
        public Set<String> getSearchSuggestions() {
            // Returns the internal set itself, so a caller that modifies it changes what later
            // calls return.
            return mSuggestions;
        }

        private static void addSuggestions(Set<String> suggestions, String title) {
            if (!TextUtils.isEmpty(title)) {
                // Lowercases with the default locale and splits on a literal space only; for
                // example the title Night Sky adds night and sky, while a tab stays inside a word.
                String[] words = TextUtils.split(title.toLowerCase(Locale.getDefault()), " ");
                Collections.addAll(suggestions, words);
            }
        }
    }

    /**
     * Class specifying how a category is associated with the market.
     */
    private static class MarketCategoryImpl implements MarketCategory {
        private final String mName;
        private final List<MarketItem> mItems;

        /**
         * Initialize a {@link MarketCategory} object with a name and a list of theme within
         * that category.
         *
         * @param name The name of the category.
         * @param items The {@link List} of all the items within a certain category.
         */
        MarketCategoryImpl(String name, List<MarketItem> items) {
            mName = name;
            mItems = items;
        }

        @Override
        public int getNumberOfItems() {
            return mItems.size();
        }

        @Override
        public MarketItem getItem(int index) {
            return (index > -1 && index < mItems.size()) ? mItems.get(index) : null;
        }

        @Override
        public String getName() {
            return mName;
        }

        /**
         * Builds one MarketItemImpl per theme in the category's order, each remembering the
         * selection so click tracking can tell the list from the featured category; the parameter
         * named small is the icon size passed to every item.
         */
        static MarketCategoryImpl fromThemeCategory(ThemeCategory category,
                ThemeSelection selection, DownloadableTheme.IconSize small, ImageLoader imageLoader) {
            List<DownloadableTheme> themes = category.getThemes();
            List<MarketItem> items = new ArrayList<MarketItem>(themes.size());
            for (DownloadableTheme theme : themes) {
                MarketItem item = new MarketItemImpl(theme, selection, small, imageLoader);
                items.add(item);
            }
            MarketCategoryImpl marketCategory = new MarketCategoryImpl(category.getName(), items);
            return marketCategory;
        }

    }

    /**
     * Implementation of an item within a category.
     */
    private static class MarketItemImpl implements MarketItem {
        private final DownloadableTheme mTheme;
        private final ThemeSelection mSelection;
        private final DownloadableTheme.IconSize mIconSize;
        private final ImageLoader mLoader;

        MarketItemImpl(DownloadableTheme theme, ThemeSelection selection,
                DownloadableTheme.IconSize iconSize, ImageLoader imageLoader) {
            mTheme = theme;
            mSelection = selection;
            mIconSize = iconSize;
            mLoader = imageLoader;
        }

        @Override
        public long getId() {
            return mTheme.getId();
        }

        @Override
        public String getName() {
            return mTheme.getTitle();
        }

        @Override
        public String getProvider() {
            return mTheme.getProvider();
        }

        @Override
        public String getDownloadUri() {
            return mTheme.getDownloadUri();
        }

        @Override
        public void getIconAsync(final ImageView imageView) {
            if (imageView != null) {
                // The icon URI depends on the size the loader chose, MEDIUM for both selections.
                String iconUri = mTheme.getIconUri(mIconSize);
                // A missing icon clears the view so it does not keep a drawable set for an earlier
                // item.
                if (iconUri == null) {
                    // If no icon, remove previous drawable if any.
                    imageView.setImageDrawable(null);
                }
                // A NetworkImageView manages its own request, so it receives the URL, possibly
                // null, together with the shared loader.
                if (imageView instanceof NetworkImageView) {
                    ((NetworkImageView) imageView).setImageUrl(iconUri, mLoader);
                } else if (iconUri != null) {
                    // Plain ImageViews get a one-off request through the shared ImageLoader;
                    // Volley may call onResponse first with a cached or null bitmap and again once
                    // loaded, and the bitmap is set each time.
                    mLoader.get(iconUri, new ImageLoader.ImageListener() {

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response,
                                boolean isImmediate) {
                            imageView.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request clears the view instead of leaving an older image
                            // in place.
                            imageView.setImageDrawable(null);
                        }
                    });
                }
            }

        }

        @Override
        public String getPackageName() {
            return mTheme.getPackageName();
        }

        @Override
        public String toString() {
            return mTheme.toString();
        }

        /**
         * Used only by onMarketItemClicked to pick the analytics trigger.
         */
        ThemeSelection getSelection() {
            return mSelection;
        }

        String getCategoryTrackingName() {
            return mTheme.getCategoryTrackingName();
        }
    }

    /**
     * Token to keep track of an active loader.
     */
    private static class Token {
        /**
         * Fields are final, so a Token's equality and hash never change after startLoading returns
         * it.
         */
        final int id;
        final ThemeSelection selection;

        /**
         * Initialize a market token.
         *
         * @param id The token id.
         * @param selection The {@link ThemeSelection} for the source market of this selection.
         */
        Token(int id, ThemeSelection selection) {
            this.id = id;
            this.selection = selection;
        }

        /**
         * Equal only when both the load id and the selection match; == suffices for the selection
         * because enum constants are singletons.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Token) {
                Token token = (Token)obj;
                return token.id == id && token.selection == selection;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Derived from the same two fields equals compares; for example id 7 gives 7 plus 13
            // times the selection's hash, so equal tokens share a hash.
            return id + selection.hashCode() * 13;
        }
    }

}
