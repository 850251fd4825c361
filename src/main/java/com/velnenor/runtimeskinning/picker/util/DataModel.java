package com.velnenor.runtimeskinning.picker.util;

/**
 * A simple data model that presents a simple interface towards its cursor.
 */
public interface DataModel<T> {
    /**
     * Remove all data.
     */
    void clear();

    /**
     * Get the item at the position.
     */
    T getItem(int position);

    /**
     * Get the position of the item.
     */
    int getPosition(T item);

    /**
     * Get the number of items currently in this model.
     */
    int getItemCount();

    /**
     * Remove the item at the position.
     * @param position the position where the item currently is.
     * @return the item that was removed from position.
     */
    T removeItem(int position);
}
