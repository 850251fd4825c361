package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * A generic list of theme items with a set of links.
 */
public final class ListResponse {
    /**
     * Package-private; items, title, trackingName and links are assigned only within this package.
     */
    ListResponse() {
    }

    /**
     * Returns a list of theme items inside this response.
     *
     * @return The theme items of this response.
     */
    public List<ThemeItem> getItems() {
        return items;
    }

    /**
     * Returns the title of this list.
     *
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored tracking name unchanged.
     */
    public String getTrackingName() {
        return trackingName;
    }

    /**
     * Returns the whole set of links inside this response.
     *
     * @return The links of this response.
     */
    public List<Link> getLinks() {
        return links;
    }

    List<ThemeItem> items;

    String title;

    String trackingName;

    List<Link> links;

}
