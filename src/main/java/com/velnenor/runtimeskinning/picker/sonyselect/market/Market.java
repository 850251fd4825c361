package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.velnenor.runtimeskinning.picker.util.OnResultListener;

import java.util.Set;

/**
 * Interface defining the targets for the Theme picker. The methods explicitly state what arguments
 * that can be used and what methods that are associated with that element.
 */
public interface Market {

    /**
     * Available categories from SonySelect
     */
    public enum ThemeSelection {

        /**
         * List the featured themes in the Sony Select market.
         */
        FEATURED,

        /**
         * List all themes in the Sony Select market.
         */
        ALL;
    }

    /**
     * Check if the market is supported on this particular device.
     *
     * @param context The context to use.
     * @return true if the market is supported on the device.
     */
    boolean isSupported(Context context);

    /**
     * Check if the given market and selection is supported on this particular device, e.g. if the
     * market itself as well as the selection have support from the skinning infrastructure.
     *
     * @param context The context to use.
     * @param marketSelection The selection to check. May not be <code>null</code>.
     * @return true if the selection is currently supported on the device for the given market.
     */
    boolean isSelectionSupported(Context context, ThemeSelection marketSelection);

    /**
     * Check if the URI is a valid link to this market. If the URI points to a legacy market, there
     * are no guarantees that it is supported on the device but only that the URI looks valid.
     *
     * @param context The context to use.
     * @param uri The URI to check.
     * @return true if the URI represents a link to this market.
     */
    boolean isValidMarketUri(Context context, Uri uri);

    /**
     * Launch this market for the user to select.
     *
     * @param activity An activity that can be used for launching the market.
     * @return true if the market is launched successfully.
     */
    boolean launch(Activity activity);

    /**
     * Issue a request for loading data from the market.
     *
     * @param context The context to use.
     * @param type The category type.
     * @param listener A listener that will be called with the result.
     * @return an identifier for the issued request.
     */
    Object startLoading(Context context, ThemeSelection type,
            OnResultListener<MarketCategories> listener);

    /**
     * Stop an outstanding request, if there is any.
     *
     * @param context The context to use.
     * @param token The token identifying the request.
     */
    void stopLoading(Context context, Object token);

    /**
     * Handle market item clicks. Depending on the type of market, the item may launch an app or
     * just open a URL.
     *
     * @param context The context to use.
     * @param item The item that has been clicked.
     * @return true if the item was handled.
     */
    boolean onMarketItemClicked(Context context, MarketItem item);

    /**
     * Handle link clicks. The supported markets may not be installed in which case this link is
     * not either, however there are no guarantees for that.
     *
     * @param context The context to use.
     * @param uri The URI of the link. Note that this must be a known market URI as defined in
     * {@link #isValidMarketUri(Context, Uri)}.
     * @return true if the URI is handled and could be resolved to something.
     */
    boolean onMarketLinkClicked(Context context, Uri uri);

    /**
     * A list of market categories.
     */
    public interface MarketCategories {

        /**
         * Get the category at the given position.
         *
         * @param index The index of the category.
         * @return the category at the given index.
         */
        MarketCategory getCategory(int index);

        /**
         * Get the number of categories.
         *
         * @return the number of categories.
         */
        int getNumberOfCategories();

        /**
         * Get search suggestions for the categories.
         *
         * @return the search suggestions for the categories.
         */
        Set<String> getSearchSuggestions();
    }

    /**
     * A category for items.
     */
    public interface MarketCategory {
        /**
         * Return the number of items in the category.
         *
         * @return the number of items in the category.
         */
        int getNumberOfItems();

        /**
         * Get the item at the given index.
         *
         * @param index The index of the item.
         * @return the item at the given index.
         */
        MarketItem getItem(int index);

        /**
         * Get the category name.
         *
         * @return the category name.
         */
        String getName();
    }

    /**
     * An Item in a MarketCategory.
     */
    public interface MarketItem {

        /**
         * Get the content id.
         *
         * @return the content id.
         */
        long getId();

        /**
         * Get the display name of the content.
         *
         * @return the display name of the content.
         */
        String getName();

        /**
         * Get the name of the provider of the item.
         *
         * @return the name of the provider.
         */
        String getProvider();

        /**
         * Get the download URI for the content.
         *
         * @return the URI for downloading the content.
         */
        String getDownloadUri();

        /**
         * Load the icon for the content asynchronously into the given view.
         *
         * @param imageView The view to show the icon in.
         */
        void getIconAsync(ImageView imageView);

        /**
         * Get the package name of the content.
         *
         * @return the package name of the content item.
         */
        String getPackageName();
    }
}
