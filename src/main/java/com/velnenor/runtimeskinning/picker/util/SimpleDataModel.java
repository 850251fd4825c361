/*
 * Adapts ArrayList to DataModel; out-of-range positions yield null instead of throwing.
 */
package com.velnenor.runtimeskinning.picker.util;

import java.util.ArrayList;

public class SimpleDataModel<DataType> extends ArrayList<DataType> implements DataModel<DataType> {

    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public DataType getItem(final int position) {
        // Example: with 3 items, positions 0 to 2 return elements, while 3 or -1 return null.
        return (position > -1 && position < size()) ? get(position) : null;
    }

    @Override
    public DataType removeItem(final int position) {
        return (position > -1 && position < size()) ? remove(position) : null;
    }

    @Override
    public int getPosition(final DataType object) {
        // Returns -1 when the object is absent.
        return indexOf(object);
    }

}
