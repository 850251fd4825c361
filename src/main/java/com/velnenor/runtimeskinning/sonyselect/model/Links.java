package com.velnenor.runtimeskinning.sonyselect.model;

import android.text.TextUtils;

import java.util.List;

/**
 * Utility class to simplify working with lists of {@link Link} instances.
 */
public final class Links {
    /**
     * Relation identifiers from the Sony Select API specification.
     */
    public enum Relation {
        /**
         * These strings must equal Link.rel exactly; findLink compares them case-sensitively.
         */
        CHANNELS("channels"),
        CHANNEL("channel"),
        DOWNLOAD("download"),
        EXTENDED_HELP("extendedHelp"),
        ICON_SMALL("icon-small"),
        ICON_MEDIUM("icon-medium"),
        ICON_LARGE("icon-large"),
        ITEMS("items"),
        SELF("self");

        private Relation(String rel) {
            mRel = rel;
        }

        /**
         * Gets the relation id that corresponds to this enum value.
         *
         * @return The relation id.
         */
        public String getRelation() {
            return mRel;
        }

        private final String mRel;
    }

    /**
     * Well known resource ID:s from the Sony Select API specification.
     */
    public enum WellKnownId {
        /**
         * This string must equal Link.id exactly; findLink compares it case-sensitively.
         */
        THEMES("themes");

        private WellKnownId(String id) {
            mId = id;
        }

        /**
         * Gets the id that corresponds to this enum value.
         *
         * @return The id.
         */
        public String getId() {
            return mId;
        }

        private final String mId;
    }

    private Links() {
        // private to prevent instantiation
    }

    /**
     * Finds the link with the specified relation.
     *
     * @param links the collection of links to search
     * @param rel the relation that the link must have
     *
     * @return The link matching the specified relation, or <code>null</code> if none is found.
     */
    public static String findUrl(List<Link> links, Relation rel) {
        // Matches on relation only; the first link with that rel in list order wins.
        return findUrl(links, null, rel);
    }

    /**
     * Finds the link with the specified resource id.
     *
     * @param links the collection of links to search
     * @param id the id that the link must have
     *
     * @return The link matching the specified id, or <code>null</code> if none is found.
     */
    public static String findUrl(List<Link> links, WellKnownId id) {
        // Matches on id only; the first link with that id in list order wins.
        return findUrl(links, id, null);
    }

    /**
     * Finds the link with the specified resource id and relation
     *
     * @param links the collection of links to search
     * @param id the id that the link must have
     * @param rel the relation that the link must have
     *
     * @return The URL of the link matching the specified id and relation, or <code>null</code> if
     * none is found.
     */
    public static String findUrl(List<Link> links, WellKnownId id, Relation rel) {
        // Returns null both when nothing matches and when the matching link has a null href.
        Link link = findLink(links, id, rel);
        return link == null ? null : link.href;
    }

    /**
     * Finds the link with the specified resource id and relation
     *
     * @param links the collection of links to search
     * @param id the id that the link must have, may be <code>null</code> to match on the relation
     *           only
     * @param rel the relation that the link must have, may be <code>null</code> to match on the id
     *            only. If both id and rel are <code>null</code>, it will match all links.
     *
     * @return The link matching the specified id and relation, or <code>null</code> if none is
     * found.
     */
    public static Link findLink(List<Link> links, WellKnownId id, Relation rel) {
        // A null list is a caller error and throws; an empty list just returns null.
        if (links == null) {
            throw new IllegalArgumentException("links should not be null");
        }

        for (Link link : links) {
            // A null filter matches anything, while a link whose id or rel is null never matches a
            // non-null filter. The first hit is returned, so list order decides between
            // duplicates.
            if ((id == null || TextUtils.equals(id.getId(), link.id))
                    && (rel == null || TextUtils.equals(rel.getRelation(), link.rel))) {
                return link;
            }
        }

        return null;
    }
}
