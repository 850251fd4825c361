package com.velnenor.runtimeskinning.picker.items;

import android.content.Context;

/**
 * An interface for all items that are to be displayed in the list.
 * <p>
 * All items have a {@link com.velnenor.runtimeskinning.picker.items.Item.ItemType} denoting what
 * type of item it is.
 *
 * @see AbstractItem
 */
public interface Item {

    /**
     * An enumeration of item types.
     */
    enum ItemType {
        /**
         * Reordering these constants changes the ordinals packed into item ids and read back by
         * valueOf(int).
         */
        SKIN,
        SEPARATOR,
        MARKET_HINT,
        BANNER;

        public static ItemType valueOf(int ordinal) {
            // An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    /**
     * An enumeration of different source types.
     */
    enum SourceType {
        /**
         * Declaration order matters: the comparator sorts sections in reverse of it (CREATED,
         * DOWNLOADED, SYSTEM), and ordinals are packed into ids.
         */
        SYSTEM,
        DOWNLOADED,
        CREATED
    }

    /**
     * Get the id of the item.
     * @return the id
     */
    long getId();

    /**
     * Get the item type of the item.
     * @return the item type
     */
    ItemType getType();

    /**
     * Get the source type of the item.
     * @return the source type
     */
    SourceType getSource();

    /**
     * Returns whether this item is set as default.
     * @return true if default, false otherwise
     */
    boolean isDefault();

    /**
     * Get the name of the item.
     * @param context context to load resources
     * @return the name, or null
     */
    String getName(Context context);

}
