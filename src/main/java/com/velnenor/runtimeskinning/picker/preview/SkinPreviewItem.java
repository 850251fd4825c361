/*
 * Holds the views of one skin row, found once by framework ids from the row's root so later binds
 * reuse them. A missing view leaves its field null, and a view of the wrong type makes the cast
 * throw.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class SkinPreviewItem {

    final View root;
    final ImageView icon;
    final TextView text1;
    final TextView text2;
    final CheckBox checkBox;

    SkinPreviewItem(View root) {
        if (root == null) {
            throw new IllegalArgumentException();
        }
        this.root = root;
        icon = (ImageView) root.findViewById(android.R.id.icon);
        text1 = (TextView) root.findViewById(android.R.id.text1);
        text2 = (TextView) root.findViewById(android.R.id.text2);
        checkBox = (CheckBox) root.findViewById(android.R.id.checkbox);
    }

}
