/*
 * A section header item for one source type. Its name is a localized string chosen by that source,
 * and its equality depends on the source alone.
 */
package com.velnenor.runtimeskinning.picker.items;

import android.content.Context;

import com.velnenor.runtimeskinning.core.R;

/**
 * An item implementation for identifying categories.
 */
public class Separator extends AbstractItem {

    /**
     * Exposed through getOrder; it takes no part in equals, hashCode or the id.
     */
    private final int mOrder;

    public Separator(SourceType sourceType, int order) {
        super(ItemType.SEPARATOR, sourceType);
        if (sourceType == null) {
            throw new IllegalArgumentException();
        }
        mOrder = order;
    }

    @Override
    public String getName(Context context) {
        // Unlike the base class, this name needs resources, so a null context throws instead of
        // yielding null.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final int resid;
        // Every current SourceType constant has a case; the default branch is reached only if a
        // constant is added without a matching string.
        switch (getSource()) {
            case CREATED:
                resid = R.string.skin_picker_adapter_user_created_section;
                break;
            case DOWNLOADED:
                resid = R.string.skin_picker_adapter_downloaded_section;
                break;
            case SYSTEM:
                resid = R.string.skin_picker_adapter_system_section;
                break;
            default:
                throw new IllegalArgumentException("Invalid source type, " + getSource());
        }

        return context.getString(resid);
    }

    public int getOrder() {
        return mOrder;
    }

    @Override
    public boolean equals(Object o) {
        // Two separators with the same source are equal even when their orders differ, and
        // hashCode uses that same source, so equal separators hash alike.
        return o instanceof Separator && getSource() == ((Separator)o).getSource();
    }

    @Override
    public int hashCode() {
        return getSource().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("#");
        sb.append(getSource());
        return sb.toString();
    }

}
