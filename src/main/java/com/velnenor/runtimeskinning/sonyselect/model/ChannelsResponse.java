package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Contains a grouping of channels and their links to images and other resources.
 */
public final class ChannelsResponse {
    /**
     * Package-private, so only this package can create instances or assign the links.
     */
    ChannelsResponse() {
    }

    /**
     * Returns the whole set of links inside this response.
     *
     * @return The links of this response.
     */
    public List<Link> getLinks() {
        return links;
    }

    List<Link> links;
}
