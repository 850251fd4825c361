/*
 * Base class for list items that holds an immutable item type and source type, rejects null for
 * either, and supplies defaults: not default, no name, and an id built from the two enum ordinals.
 */
package com.velnenor.runtimeskinning.picker.items;

import android.content.Context;

/**
 * A generic implementation of the {@link Item} interface.
 * <p>
 * The constructor requires an {@link com.velnenor.runtimeskinning.picker.items.Item.ItemType}
 * and a {@link com.velnenor.runtimeskinning.picker.items.Item.SourceType}.
 */
abstract class AbstractItem implements Item {

    private final ItemType mItemType;

    private final SourceType mSourceType;

    AbstractItem(ItemType itemType, SourceType sourceType) {
        if (itemType == null || sourceType == null) {
            throw new IllegalArgumentException();
        }
        mItemType = itemType;
        mSourceType = sourceType;
    }

    @Override
    public long getId() {
        // The type ordinal fills the low bits and the source ordinal is shifted left by 8. For
        // BANNER (3) and DOWNLOADED (1) this gives 3 | 256 = 259. The expression is evaluated as
        // an int and then widened to long.
        return getType().ordinal() | (getSource().ordinal() << 8);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public ItemType getType() {
        return mItemType;
    }

    @Override
    public SourceType getSource() {
        return mSourceType;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
