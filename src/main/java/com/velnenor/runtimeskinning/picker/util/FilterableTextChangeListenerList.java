package com.velnenor.runtimeskinning.picker.util;

import android.widget.Filterable;
import android.widget.SearchView;

import java.util.ArrayList;

/**
 * A list of {@link android.widget.Filterable}s that are all filtered by the input string
 * using {@link #onQueryTextChange(String)}.
 */
public class FilterableTextChangeListenerList extends ArrayList<Filterable>
        implements SearchView.OnQueryTextListener {

    @Override
    public boolean onQueryTextSubmit(String newText) {
        filter(newText);
        // Returning true marks the query as handled, so SearchView takes no default action of its
        // own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filter(newText);
        return true;
    }

    private void filter(String newText) {
        for (Filterable filterable : this) {
            // Every filterable gets the same text. Each Filter runs asynchronously, so results may
            // complete in any order.
            filterable.getFilter().filter(newText);
        }
    }
}
