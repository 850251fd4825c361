package com.velnenor.runtimeskinning.sonyselect.model;

/**
 * A link of a response: its address, relation, well-known id and title, as gson fills them. Use
 * Links to find one in a list.
 */
public final class Link {

    /**
     * Package-private; the fields are assigned only within this package.
     */
    Link() {
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }

    String href;

    String rel;

    String id;

    String title;

}
