/*
 * Looks up the icon, label and description views of a row once and fills them from a
 * SkinComponent. A view missing from the inflated layout comes back as null and is skipped, so the
 * same holder serves both separator and component rows.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.runtimeskinning.core.R;

class SkinComponentHolder extends RecyclerView.ViewHolder {

    final ImageView icon;
    final TextView label;
    final TextView description;

    SkinComponentHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.componentIcon);
        label = (TextView) itemView.findViewById(R.id.componentLabel);
        description = (TextView) itemView.findViewById(R.id.componentDescription);
    }

    void bind(SkinComponent component) {
        if (icon != null) {
            icon.setImageDrawable(component.icon);
        }

        if (label != null) {
            label.setText(component.label);
        }

        if (description != null) {
            // Hidden first so a recycled row never keeps a previous item's description; it
            // reappears only when this item's description is non-empty.
            description.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(component.description)) {
                description.setText(component.description);
                description.setVisibility(View.VISIBLE);
            }
        }
    }
}
