/*
 * Orders picker list items in this sequence: nulls first, then source type from highest ordinal to
 * lowest, then default items before others, then names from getName with null names first.
 */
package com.velnenor.runtimeskinning.picker.items;

import android.content.Context;

import java.util.Comparator;

/**
 * Sorts in the following order of importance:
 * <ol>
 *     <li>Group</li>
 *     <li>Default, all default skin</li>
 *     <li>Name</li>
 * </ol>
 */
public class NameAndTypeComparator implements Comparator<Item> {

    private final Context mContext;

    /**
     * getName needs a context to load labels and strings, so a null context is refused here rather
     * than failing partway through a sort.
     */
    public NameAndTypeComparator(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        mContext = context;
    }

    @Override
    public int compare(Item lhs, Item rhs) {
        int compare = 0;

        if (lhs == rhs) {
            compare = 0;
        } else if (lhs == null) {
            compare = -1;
        } else if (rhs == null) {
            compare = 1;
        } else {
            // The sections are sorted in reverse order of their source type.
            compare = rhs.getSource().compareTo(lhs.getSource());

            if (compare == 0) {
                final boolean ldef = lhs.isDefault();
                final boolean rdef = rhs.isDefault();
                if (ldef != rdef) {
                    compare = ldef ? -1 : 1;
                } else {
                    String lname = lhs.getName(mContext);
                    String rname = rhs.getName(mContext);

                    // If both names are null, the result stays 0. String.compareTo compares UTF-16
                    // code units, so this ordering is case-sensitive and ignores locale; for
                    // example "Zeta" sorts before "alpha".
                    if (lname != null || rname != null) {
                        if (lname == null) {
                            compare = -1;
                        } else if (rname == null) {
                            compare = 1;
                        } else {
                            compare = lname.compareTo(rname);
                        }
                    }
                }
            }
        }

        return compare;
    }

}
