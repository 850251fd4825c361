package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Represents a single theme.
 */
public final class ThemeItem {

    /**
     * Package-private; title, provider and links are assigned only within this package. Use Links
     * to pick a URL from getLinks.
     */
    ThemeItem() {
    }

    /**
     * Returns theme localized title.
     *
     * @return Theme localized title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns theme provider (author).
     *
     * @return Theme provider (author).
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Returns the whole set of links from this theme item.
     *
     * @return The links this theme item.
     */
    public List<Link> getLinks() {
        return links;
    }

    String title;

    String provider;

    List<Link> links;

}
