package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Contains a grouping of channels and their links to images and other resources.
 */
public final class ChannelListsResponse {
    /**
     * Package-private constructor, so instances cannot be built outside this package.
     */
    ChannelListsResponse() {
    }

    /**
     * Return the set of channel lists. Note that this can be empty.
     *
     * @return Channel lists.
     */
    public List<ChannelList> getLists() {
        return lists;
    }

    /**
     * Returns the whole set of links inside this response.
     *
     * @return The links of this response.
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * May be empty, as the getter notes; no code here sets a value or guards against null.
     */
    List<ChannelList> lists;

    List<Link> links;
}
