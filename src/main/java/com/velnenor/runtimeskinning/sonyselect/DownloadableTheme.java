package com.velnenor.runtimeskinning.sonyselect;

import com.velnenor.runtimeskinning.sonyselect.model.Links;

/**
 * This interface is your connection between the activity showing the themes in Sony Select
 * and the installation of a new theme. You get lists of themes from SonySelectClient,
 * and whenever a theme should be installed the installing code needs an object implementing
 * this interface.
 */
public interface DownloadableTheme {

    /**
     * Constant ID unique in the scope of SonySelectClient for this item.
     */
    long getId();

    /**
     * Name of the company providing this software
     */
    String getProvider();

    /**
     * The uri clients should use in a HTTP GET request aiming to get hold of the theme payload.
     */
    String getDownloadUri();

    /**
     * The Uri for an icon with the requested weight.
     * If an icon with requested weight is not available, another icon sufficing for displaying the
     * theme iconically should be provided.
     *
     * @param iconSize Desired size, one of the constants in this class
     * @return Uri for a desired icon, or null if the server has no icon for this theme.
     */
    String getIconUri(IconSize iconSize);

    /**
     * Name of the theme
     */
    String getTitle();

    /**
     * The package name of this theme
     */
    String getPackageName();

    /**
     * Which of the available icon sizes to use.
     */
    enum IconSize {

        /**
         * Each size maps to the link relation that carries its icon. The declaration order is also
         * the fallback order that implementations such as ItemWrapper use when a size is missing.
         */
        SMALL(Links.Relation.ICON_SMALL),

        MEDIUM(Links.Relation.ICON_MEDIUM),

        LARGE(Links.Relation.ICON_LARGE);

        private final Links.Relation mRel;

        private IconSize(Links.Relation rel) {
            mRel = rel;
        }

        /**
         * Relation used to look up this size's icon among a theme's links.
         */
        public Links.Relation getRel() {
            return mRel;
        }

    }

    /**
     * The tracking name of the category that this theme belongs to.
     * Used for tracking purposes.
     */
    String getCategoryTrackingName();
}
