/*
 * Builds a simple alert dialog entirely from fragment arguments and reports the user's choice to a
 * parent fragment through its onActivityResult. Builder gathers the title, message, buttons,
 * custom views, choice items, request code and a positive-response Intent into one Bundle, and
 * create() sets it as the new fragment's arguments. onCreateDialog turns those arguments into an
 * AlertDialog.Builder and wires in the nested listener classes, which call the parent with the
 * stored request code. The static getters read the chosen position or the checked flags back out
 * of the Intent the parent receives.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class SimpleDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_TITLE_RES = "title_res";
    private static final String KEY_MSG = "message";
    private static final String KEY_MSG_RES = "message_res";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_POSITIVE_RES = "positive_res";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_NEGATIVE_RES = "negative_res";
    private static final String KEY_LAYOUT_RES = "layout_res";
    private static final String KEY_HEADER_LAYOUT_RES = "header_layout_res";
    private static final String KEY_POSITIVE_RESPONSE = "positive_response";

    private static final String KEY_ITEMS = "items";
    /**
     * The checked-item keys name both the initial selection in the arguments and the result extras
     * that the listeners write into the response Intent.
     */
    private static final String KEY_CHECKED_ITEM = "checked_position";
    private static final String KEY_CHECKED_ITEMS = "checked_positions";
    private static final String KEY_MULTI_CHOICE = "multi_choice";

    private static final String KEY_REQUEST_CODE = "request_code";

    public static Builder build() {
        return new Builder();
    }

    /**
     * Returns -1 when data is null or has no position extra. That happens when a single-choice
     * dialog had no positive response Intent, because its listener then passes null.
     */
    public static int getSelectedPosition(final Intent data) {
        int checkedItem = -1;
        if (data != null) {
            checkedItem = data.getIntExtra(KEY_CHECKED_ITEM, -1);
        }
        return checkedItem;
    }

    /**
     * Null when data is null or carries no flags. MultiChoiceClickListener keeps the flags updated
     * in the positive response Intent that a positive click delivers.
     */
    public static boolean[] getCheckedPositions(final Intent data) {
        boolean[] checked = null;
        if (data != null) {
            checked = data.getBooleanArrayExtra(KEY_CHECKED_ITEMS);
        }
        return checked;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return createBuilder(getArguments()).create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling reports RESULT_CANCELED only when hosted in a parent fragment and a request
        // code was set explicitly; createBuilder instead falls back to request code 0.
        final Fragment parent = getParentFragment();
        if (parent != null) {
            final Bundle args = getArguments();
            if (args.containsKey(KEY_REQUEST_CODE)) {
                final int requestCode = args.getInt(KEY_REQUEST_CODE, 0);
                parent.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        }
    }

    protected AlertDialog.Builder createBuilder(final Bundle args) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A title given as a string or resource takes precedence, and the header layout is used
        // only when neither is present. The same pattern below gives the message precedence over
        // the content layout.
        if (containsAny(args, KEY_TITLE, KEY_TITLE_RES)) {
            builder.setTitle(getText(args, KEY_TITLE, KEY_TITLE_RES));

        } else if (containsAny(args, KEY_HEADER_LAYOUT_RES)) {
            final int resId = args.getInt(KEY_HEADER_LAYOUT_RES);
            if (resId != 0) {
                final View view = LayoutInflater.from(activity).inflate(resId, null);
                builder.setCustomTitle(view);
            }
        }

        if (containsAny(args, KEY_MSG, KEY_MSG_RES)) {
            builder.setMessage(getText(args, KEY_MSG, KEY_MSG_RES));

        } else if (containsAny(args, KEY_LAYOUT_RES)) {
            final int resId = args.getInt(KEY_LAYOUT_RES);
            if (resId != 0) {
                final View view = LayoutInflater.from(activity).inflate(resId, null);
                builder.setView(view);
            }
        }

        // This Intent is what the positive button delivers. The choice listeners write their
        // selection extras into this same object.
        final Intent data = args.getParcelable(KEY_POSITIVE_RESPONSE);
        final int requestCode = args.getInt(KEY_REQUEST_CODE, 0);

        DialogInterface.OnClickListener listener = null;
        // Without a parent fragment the buttons get no listener, because no one would receive a
        // result.
        if (getParentFragment() != null) {
            listener = new ClickListener(requestCode, data);
        }

        if (containsAny(args, KEY_POSITIVE, KEY_POSITIVE_RES)) {
            builder.setPositiveButton(getText(args, KEY_POSITIVE, KEY_POSITIVE_RES), listener);
        }

        if (containsAny(args, KEY_NEGATIVE, KEY_NEGATIVE_RES)) {
            builder.setNegativeButton(getText(args, KEY_NEGATIVE, KEY_NEGATIVE_RES), listener);
        }

        if (containsAny(args, KEY_ITEMS)) {
            final String[] items = args.getStringArray(KEY_ITEMS);
            if (items != null && items.length > 0) {
                // The multi-choice flag, set only by setMultipleChoiceItems, picks the mode.
                // Otherwise the list is single-choice with checked position -1, meaning nothing
                // preselected.
                if (args.getBoolean(KEY_MULTI_CHOICE, false)) {
                    final boolean[] checkedItems = args.getBooleanArray(KEY_CHECKED_ITEMS);
                    // The listener copies the initial flags into its own array sized to the item
                    // list, so a missing or shorter flags array still leaves room for every item.
                    builder.setMultiChoiceItems(items, checkedItems, new MultiChoiceClickListener(data, items.length, checkedItems));
                } else {
                    final int checkedItem = args.getInt(KEY_CHECKED_ITEM, -1);
                    // Single-choice selection reports RESULT_OK and dismisses at once, with no
                    // need for a button press.
                    builder.setSingleChoiceItems(items, checkedItem, new SingleChoiceClickListener(requestCode, data));
                }
            }
        }

        return builder;
    }

    /**
     * The literal-string key wins over the resource key. A missing or zero resource id gives null,
     * which leaves that dialog element unset.
     */
    private CharSequence getText(final Bundle args, final String strKey, final String resKey) {
        final CharSequence charSequence;
        if (args.containsKey(strKey)) {
            charSequence = args.getCharSequence(strKey, args.getString(strKey));
        } else {
            final int resId = args.getInt(resKey, 0);
            charSequence = (resId != 0) ? getActivity().getText(resId) : null;
        }
        return charSequence;
    }

    /**
     * True when at least one key is present. A key present with a null value still counts.
     */
    private boolean containsAny(final Bundle args, final String... keys) {
        boolean found = false;
        for (final String key : keys) {
            if (args.containsKey(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static class Builder {

        /**
         * Every setter writes into this one Bundle. create() hands this same Bundle to the
         * fragment, so setting a key again replaces its earlier value.
         */
        protected final Bundle mArgs = new Bundle();

        Builder() {}

        public Builder setTitle(final String title) {
            mArgs.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setTitle(final int resId) {
            mArgs.putInt(KEY_TITLE_RES, resId);
            return this;
        }

        public Builder setMessage(final CharSequence message) {
            mArgs.putCharSequence(KEY_MSG, message);
            return this;
        }

        public Builder setMessage(final int resId) {
            mArgs.putInt(KEY_MSG_RES, resId);
            return this;
        }

        public Builder setContentView(final int resId) {
            mArgs.putInt(KEY_LAYOUT_RES, resId);
            return this;
        }

        public Builder setHeaderView(final int resId) {
            mArgs.putInt(KEY_HEADER_LAYOUT_RES, resId);
            return this;
        }

        public Builder setPositiveButton(final String text) {
            mArgs.putString(KEY_POSITIVE, text);
            return this;
        }

        public Builder setPositiveButton(final int resId) {
            mArgs.putInt(KEY_POSITIVE_RES, resId);
            return this;
        }

        public Builder setNegativeButton(final String text) {
            mArgs.putString(KEY_NEGATIVE, text);
            return this;
        }

        public Builder setNegativeButton(final int resId) {
            mArgs.putInt(KEY_NEGATIVE_RES, resId);
            return this;
        }

        /**
         * The Intent is returned with RESULT_OK on the positive button or a single-choice pick,
         * and choice extras are added to it first.
         */
        public Builder setPostiveResponse(final Intent response) {
            mArgs.putParcelable(KEY_POSITIVE_RESPONSE, response);
            return this;
        }

        /**
         * Shares KEY_ITEMS with the multiple-choice setter, so whichever of the two is called last
         * decides the items.
         */
        public Builder setSingleChoiceItems(final String[] items, final int checkedItem) {
            mArgs.putStringArray(KEY_ITEMS, items);
            mArgs.putInt(KEY_CHECKED_ITEM, checkedItem);
            return this;
        }

        public Builder setMultipleChoiceItems(final String[] items, final boolean[] checkedItems) {
            mArgs.putStringArray(KEY_ITEMS, items);
            mArgs.putBooleanArray(KEY_CHECKED_ITEMS, checkedItems);
            mArgs.putBoolean(KEY_MULTI_CHOICE, true);
            return this;
        }

        public Builder setRequestCode(final int requestCode) {
            mArgs.putInt(KEY_REQUEST_CODE, requestCode);
            return this;
        }

        public DialogFragment create() {
            final DialogFragment dialog = newInstance();
            dialog.setArguments(mArgs);
            return dialog;
        }

        /**
         * Subclasses override this to have create() produce their own fragment type with the same
         * arguments.
         */
        protected DialogFragment newInstance() {
            return new SimpleDialogFragment();
        }

    }

    protected class ClickListener implements DialogInterface.OnClickListener {

        private final int mRequestCode;
        private final Intent mData;

        protected ClickListener(final int requestCode, final Intent data) {
            mRequestCode = requestCode;
            mData = data;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Fragment fragment = getParentFragment();
            if (fragment != null) {
                // Positive sends the stored Intent with RESULT_OK, and negative sends
                // RESULT_CANCELED with no data. Any other button sends nothing, but the dialog is
                // still dismissed.
                if (Dialog.BUTTON_POSITIVE == which) {
                    fragment.onActivityResult(mRequestCode, Activity.RESULT_OK, mData);
                } else if (Dialog.BUTTON_NEGATIVE == which) {
                    fragment.onActivityResult(mRequestCode, Activity.RESULT_CANCELED, null);
                }
            }
            dialog.dismiss();
        }

    }

    protected class SingleChoiceClickListener implements DialogInterface.OnClickListener {

        private final int mRequestCode;
        private final Intent mData;

        protected SingleChoiceClickListener(final int requestCode, final Intent data) {
            mRequestCode = requestCode;
            mData = data;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Fragment fragment = getParentFragment();
            if (fragment != null) {
                // Example: tapping the third item stores position 2 under KEY_CHECKED_ITEM, which
                // getSelectedPosition later reads back.
                if (mData != null) {
                    mData.putExtra(KEY_CHECKED_ITEM, which);
                }
                fragment.onActivityResult(mRequestCode, Activity.RESULT_OK, mData);
            }
            dialog.dismiss();
        }

    }

    /**
     * Static because it only needs the Intent and its own flag array, not the enclosing fragment.
     */
    protected static class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {

        private final Intent mData;
        private final boolean[] mChecked;

        protected MultiChoiceClickListener(final Intent data, final int length, final boolean[] checked) {
            mData = data;
            mChecked = new boolean[length];
            if (checked != null) {
                System.arraycopy(checked, 0, mChecked, 0, Math.min(length, checked.length));
            }
            if (mData != null) {
                // Storing the flags right away means the positive button returns the initial
                // checked state even if no item is toggled.
                mData.putExtra(KEY_CHECKED_ITEMS, mChecked);
            }
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
            // Tracks each toggle and stores the whole array again, so the Intent always holds the
            // latest flags; the parent sees them only after the positive button.
            mChecked[which] = isChecked;
            if (mData != null) {
                mData.putExtra(KEY_CHECKED_ITEMS, mChecked);
            }
        }

    }

}
