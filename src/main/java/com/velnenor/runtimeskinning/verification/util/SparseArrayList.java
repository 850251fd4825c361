/*
 * Presents the values of a SparseArray as a live, read-only List indexed by position, so get(0)
 * returns the value of the smallest key, not the value of key 0.
 */
package com.velnenor.runtimeskinning.verification.util;

import android.util.SparseArray;

import java.util.AbstractList;

public class SparseArrayList<T> extends AbstractList<T> {

    private final SparseArray<? extends T> mArray;


    public SparseArrayList(SparseArray<? extends T> array) {
        mArray = array;
    }


    @Override
    public T get(int index) {
        return mArray.valueAt(index);
    }


    @Override
    public int size() {
        return mArray.size();
    }
}
