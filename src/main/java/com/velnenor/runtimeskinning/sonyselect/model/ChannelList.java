package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Contains a grouping of channels and their links.
 */
public final class ChannelList {
    /**
     * Package-private; the fields have no setters, so only code in this package can assign them.
     */
    ChannelList() {
    }

    /**
     * Returns channel list localized title.
     *
     * @return Channel list localized title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the whole set of links inside this channel list.
     *
     * @return The links of this channel list.
     */
    public List<Link> getLinks() {
        return links;
    }

    String title;

    List<Link> links;

}
