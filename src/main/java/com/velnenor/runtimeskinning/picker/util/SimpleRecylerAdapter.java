package com.velnenor.runtimeskinning.picker.util;

import android.support.v7.widget.RecyclerView;

/**
 * Simple extension of {@link RecyclerView.Adapter} that solves the basic need of an adapter and
 * reduces a lot of boilerplate code like remembering what data to bind and state handling.
 */
public abstract class SimpleRecylerAdapter<ItemType, ViewHolderType extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<ViewHolderType> {

    /**
     * The selection mode.
     * @see #setCheckedItemsMode(Mode)
     * @see #setActivatedItemsMode(Mode)
     */
    public static enum Mode {
        /**
         * The None mode. No items can be selected.
         * @see #setCheckedItemsMode(Mode)
         * @see #setActivatedItemsMode(Mode)
         */
        None,
        /**
         * The One mode. Only one item can be selected.
         * @see #setCheckedItemsMode(Mode)
         * @see #setActivatedItemsMode(Mode)
         */
        One
    }

    private DataModel<ItemType> mModel;

    private final ItemState mChecked = new ItemState();
    private final ItemState mActivated = new ItemState();

    private RecyclerView.AdapterDataObserver mObserver;

    /**
     * Gets the data model to bind directly to the {@link ViewHolderType} holders.
     * @return the data model.
     * @see #setDataModel(DataModel)
     */
    public DataModel<ItemType> getDataModel() {
        return mModel;
    }

    /**
     * Sets the data model to bind directly to the {@link ViewHolderType} holders.
     * @param model the data model.
     * @see #getDataModel()
     */
    public void setDataModel(DataModel<ItemType> model) {
        // Comparing by reference means setting the same model again does nothing. Re-setting an
        // updated model instance therefore needs its own notify call.
        DataModel<ItemType> old = mModel;
        if (model != old) {
            mModel = model;
            // Selections are moved to the new model by id before rebinding, so the rebind already
            // shows the new positions. With a null model both selections are cleared.
            updateStates();
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the {@link Mode} settings of checked items.
     * @return the selection mode.
     * @see #setCheckedItemsMode(Mode)
     */
    public Mode getCheckedItemsMode() {
        return mChecked.getMode();
    }

    /**
     * Sets the {@link Mode} for checkable items.
     * @param mode the mode.
     * @see #getCheckedItemsMode()
     * @throws IllegalArgumentException if the mode is null.
     */
    public void setCheckedItemsMode(Mode mode) {
        if (mode == null) {
            throw new IllegalArgumentException();
        }

        // A selection is only reset when the mode actually changes. The view is only refreshed if
        // clear() reports a change.
        if (mode != mChecked.getMode()) {
            boolean cleared = mChecked.clear();
            mChecked.setMode(mode);
            if (cleared) {
                notifyDataSetChanged();
            }
        }

        // This runs even when the mode is unchanged, so the observer always matches the two
        // current modes.
        ensureObserver();
    }

    /**
     * Gets the {@link Mode} settings of activated items.
     * @return the selection mode.
     * @see #setActivatedItemsMode(Mode)
     */
    public Mode getActivatedItemsMode() {
        return mActivated.getMode();
    }

    /**
     * Sets the {@link Mode} for activated items.
     * @param mode the mode.
     * @see #getActivatedItemsMode()
     * @throws IllegalArgumentException if the mode is null.
     */
    public void setActivatedItemsMode(Mode mode) {
        if (mode == null) {
            throw new IllegalArgumentException();
        }

        if (mode != mActivated.getMode()) {
            boolean cleared = mActivated.clear();
            mActivated.setMode(mode);
            if (cleared) {
                notifyDataSetChanged();
            }
        }

        ensureObserver();
    }

    private void ensureObserver() {
        // With both modes None there is no selection to follow, so the observer is dropped.
        if (mActivated.getMode() == Mode.None && mChecked.getMode() == Mode.None) {
            if (mObserver != null) {
                unregisterAdapterDataObserver(mObserver);
                mObserver = null;
            }
        } else if (mObserver == null) {
            mObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // A full change already rebinds every item, so the states only need to be
                    // moved here, without further notifications.
                    updateStates();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // TODO narrow the range
                    update(mActivated);
                    update(mChecked);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    // TODO narrow the range
                    update(mActivated);
                    update(mChecked);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    // TODO narrow the range
                    update(mActivated);
                    update(mChecked);
                }

                // Both the old and the new position are refreshed, so the old row loses its mark
                // and the new one gains it. These notifications call back into this observer. The
                // second updateState() finds nothing changed and returns false, which ends the
                // loop.
                private void update(ItemState state) {
                    int old = state.getPosition();
                    if (updateState(state)) {
                        if (old != RecyclerView.NO_POSITION) {
                            notifyItemChanged(old);
                        }

                        notifyItemChanged(state.getPosition());
                    }
                }
            };

            registerAdapterDataObserver(mObserver);
        }
    }

    /**
     * Called from checkable views to signal that the current position has changed check state.
     * @param position the item position.
     * @param checked the new check state.
     */
    public void setItemChecked(int position, boolean checked) {
        setState(mChecked, position, checked);
    }

    /**
     * Called from activatable views to signal that the current position has changed activation
     * state.
     * @param position the item position.
     * @param activated the new activation state.
     */
    public void setItemActivated(int position, boolean activated) {
        setState(mActivated, position, activated);
    }

    /**
     * Clears the activated items. That is the item at {@link #getActivatedItemPosition()}.
     */
    public void clearActivatedItemPositions() {
        if (mActivated.clear()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the checked items. That is the item at {@link #getCheckedItemPosition()}.
     */
    public void clearCheckedItemPositions() {
        if (mChecked.clear()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the position of the checked item.
     * @return the position.
     * @see #setItemChecked(int, boolean)
     * @see #clearCheckedItemPositions()
     */
    public int getCheckedItemPosition() {
        return mChecked.getPosition();
    }

    /**
     * Gets the position of the activated item.
     * @return the position.
     * @see #setItemActivated(int, boolean)
     * @see #clearActivatedItemPositions()
     */
    public int getActivatedItemPosition() {
        return mActivated.getPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return mModel == null ? 0 : mModel.getItemCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(ViewHolderType holder, int position) {
        ItemType item = mModel == null ? null : mModel.getItem(position);
        if (item == null) {
            // The default onClearViewHolder() throws, so a model that can return null items needs
            // a subclass that overrides it.
            onClearViewHolder(holder, position);
        } else {
            onBindViewHolder(holder,
                    item,
                    position,
                    mChecked.getPosition() == position,
                    mActivated.getPosition() == position);
        }
    }

    /**
     * Gets the ID of the supplied item.
     * @param item the item model.
     * @return the ID.
     */
    protected long getId(ItemType item) {
        // The default is NO_ID, which makes setState() clear instead of select. Selection only
        // works when a subclass returns ids, and these should be unique because lookups stop at
        // the first match.
        return RecyclerView.NO_ID;
    }

    /**
     * Called from {@link #onBindViewHolder(RecyclerView.ViewHolder, int)} if the item is null.
     * @param holder the item holder.
     * @param position the item position.
     */
    protected void onClearViewHolder(ViewHolderType holder, int position) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Called from {@link #onBindViewHolder(RecyclerView.ViewHolder, int)} if the supplied item is
     * not null.
     * @param holder the item holder.
     * @param item the item model.
     * @param position the item position.
     */
    protected abstract void onBindViewHolder(
            ViewHolderType holder,
            ItemType item,
            int position,
            boolean checkedState,
            boolean activatedState);

    private void setState(ItemState state, int position, boolean set) {
        // Calls are ignored in None mode, for NO_POSITION, or without a model.
        if (state.getMode() != Mode.None && position != RecyclerView.NO_POSITION && mModel != null){
            long id = getId(mModel.getItem(position));
            // An item without an id, or set == false, clears the single selection whatever
            // position was passed.
            if (id == RecyclerView.NO_ID ? state.clear() : (set ?
                    state.set(id, position) : state.clear())) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Both states are always updated; no short-circuit, so the activated state is moved even if
     * the checked one changed.
     */
    private boolean updateStates() {
        boolean result = false;
        if (updateState(mChecked)) {
            result = true;
        }

        if (updateState(mActivated)) {
            result = true;
        }

        return result;
    }

    /**
     * Looks up the stored id in the current model and moves the position to where it is now.
     * Returns true only if the id or position changed, or the state was cleared because the id is
     * gone.
     */
    private boolean updateState(ItemState state) {
        boolean result = false;
        DataModel<ItemType> model = mModel;
        if (model == null) {
            result = state.clear();
        }
        else if (state.isSet()) {
            boolean found = false;

            for (int i = 0; !found && i < model.getItemCount(); i++) {
                ItemType type = model.getItem(i);
                long id = getId(type);

                if (id == state.getId()) {
                    found = true;
                    result = state.set(id, i);
                }
            }

            if (!found) {
                result = state.clear();
            }
        }

        return result;
    }

    /**
     * Holds at most one selected item, as an id plus its last known position.
     */
    private static class ItemState {
        private Mode mMode = Mode.None;
        private int mPosition = RecyclerView.NO_POSITION;
        private long mId = RecyclerView.NO_ID;

        Mode getMode() {
            return mMode;
        }

        void setMode(Mode mode) {
            mMode = mode;
        }

        int getPosition() {
            return mPosition;
        }
        long getId() {
            return mId;
        }

        boolean isSet() {
            return (mMode != Mode.None)
                    && mId != RecyclerView.NO_ID
                    && mPosition != RecyclerView.NO_POSITION;
        }

        /**
         * Only Mode.One accepts changes. In None mode set() and clear() leave the fields as they
         * are and return false.
         */
        boolean set(long id, int position) {
            boolean result = false;

            if (mMode == Mode.One) {
                if (mId != id || mPosition != position) {
                    mId = id;
                    mPosition = position;
                    result = true;
                }
            }

            return result;
        }

        boolean clear() {
            return set(RecyclerView.NO_ID, RecyclerView.NO_POSITION);
        }
    }
}
