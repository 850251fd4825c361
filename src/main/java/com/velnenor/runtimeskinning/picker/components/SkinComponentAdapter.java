/*
 * Turns a list of SkinComponent items into RecyclerView rows, inflating a separator layout for the
 * first position and a component layout for every other one, then hands each item to its holder
 * for binding.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.util.SimpleRecylerAdapter;

class SkinComponentAdapter extends SimpleRecylerAdapter<SkinComponent, SkinComponentHolder> {
    private static final int HEADER = 0;
    private static final int COMPONENT = 1;

    private final LayoutInflater mInflater;

    /**
     * Both modes are set to None, so no row carries checked or activated state, and
     * onBindViewHolder ignores the two flags it receives.
     */
    SkinComponentAdapter(Context context) {

        mInflater = LayoutInflater.from(context);

        setCheckedItemsMode(Mode.None);
        setActivatedItemsMode(Mode.None);
    }

    @Override
    protected void onBindViewHolder(SkinComponentHolder viewHolder, SkinComponent item, int position, boolean checked, boolean activated) {
        viewHolder.bind(item);
    }

    @Override
    public SkinComponentHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        switch (viewType) {
            case HEADER:
                view = mInflater.inflate(R.layout.skin_component_fragment_item_separator, viewGroup, false);
                break;
            case COMPONENT:
                view = mInflater.inflate(R.layout.skin_component_fragment_item_component, viewGroup, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown view type, " + viewType);
        }

        return new SkinComponentHolder(view);
    }

    /**
     * Depends only on position, not on the item: position 0 is always the header, matching the
     * separator the loader inserts at index 0.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : COMPONENT;
    }
}
