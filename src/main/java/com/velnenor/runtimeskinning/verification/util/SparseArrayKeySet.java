/*
 * Exposes the keys of a SparseArray as a read-only live Set. Size and iteration read the wrapped
 * array on each call, so later changes to the array show through. Iteration walks indices 0 to
 * size-1 with keyAt, giving keys in the array's ascending key order.
 */
package com.velnenor.runtimeskinning.verification.util;

import android.util.SparseArray;

import java.util.AbstractSet;
import java.util.Iterator;

public class SparseArrayKeySet extends AbstractSet<Integer> {

    private final SparseArray<?> mArray;


    public SparseArrayKeySet(SparseArray<?> array) {
        mArray = array;
    }


    @Override
    public Iterator<Integer> iterator() {
        return new KeySetIterator();
    }


    @Override
    public int size() {
        return mArray.size();
    }

    private class KeySetIterator implements Iterator<Integer> {

        private int mIndex = 0;


        @Override
        public boolean hasNext() {
            return mIndex < mArray.size();
        }


        @Override
        public Integer next() {
            return mArray.keyAt(mIndex++);
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
