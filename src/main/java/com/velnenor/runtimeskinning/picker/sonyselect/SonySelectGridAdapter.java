/*
 * Adapts a market category's items to a grid and sends taps on a cell to the owning grid fragment.
 * The items are copied into the ArrayAdapter once, at construction. Cells are inflated from the
 * banner item layout and reused through a holder kept in the view tag. Each getView rebinds the
 * holder with the current position and fragment.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.util.GridFragment;

class SonySelectGridAdapter extends ArrayAdapter<Market.MarketItem> {

    private GridFragment mFragment;

    SonySelectGridAdapter(Context context, Market.MarketCategory category) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        int size = category.getNumberOfItems();
        for (int i = 0; i < size; i++) {
            add(category.getItem(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        GridViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.sonyselect_banner_item, viewGroup, false);
            holder = new GridViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        holder.position = position;
        // Position and fragment are set again on every bind, because a reused view may have shown
        // another cell.
        holder.fragment = mFragment;
        holder.bind(getItem(position));

        return convertView;
    }

    /**
     * Until this is called, taps do nothing, since the holder only forwards a click when a
     * fragment is set.
     */
    void setGridFragment(GridFragment fragment) {
        mFragment = fragment;
    }

    private static class GridViewHolder extends SonySelectViewHolder implements View.OnClickListener {

        int position;
        GridFragment fragment;

        GridViewHolder(View root) {
            super(root);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (fragment != null) {
                // Routes the tap through the fragment's own grid item-click handling.
                fragment.performGridItemClick(view, position);
            }
        }

    }

}
