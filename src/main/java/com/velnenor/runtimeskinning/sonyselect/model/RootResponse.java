package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Top-level response carrying only links; use Links.findUrl to pick one by relation or id.
 */
public final class RootResponse {
    RootResponse() {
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
