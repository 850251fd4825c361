/*
 * Shows one drawable resource from another installed package in a full-screen, title-less dialog,
 * loading the image in the background. When the activity is created, the fragment builds an
 * AsyncBlockingImageLoader over that package's Resources with itself as the callback, starts the
 * loader, and asks it to measure the resource. The loader answers through onMeasured, which picks
 * a power-of-two sample size from the display size and starts the real load. The loader then
 * answers through onLoadFinished or onLoadCancelled. The loader field is shared by these callbacks
 * and onDestroy, and a click or key press on the root view dismisses the dialog.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.util.AsyncBlockingImageLoader;

public class SkinPreviewDialogFragment extends DialogFragment implements AsyncBlockingImageLoader.ImageLoaderCallback {

    /**
     * Argument keys: newInstance writes these, and onActivityCreated reads them back.
     */
    private static final String PACKAGE_NAME = "packageName";
    private static final String RESOURCE_ID = "resId";
    /**
     * Resource id read from the arguments; it is 0 when the argument is absent.
     */
    private int mResId;
    /**
     * Created in onActivityCreated and stays null if the package lookup fails, so onDestroy checks
     * it before use.
     */
    private AsyncBlockingImageLoader mLoader;

    /**
     * Passes the package and resource through the arguments bundle, which the framework keeps when
     * it recreates the fragment, instead of through constructor parameters.
     */
    public static SkinPreviewDialogFragment newInstance(String packageName, int resId) {
        SkinPreviewDialogFragment fragment = new SkinPreviewDialogFragment();
        Bundle args = new Bundle();
        args.putString(PACKAGE_NAME, packageName);
        args.putInt(RESOURCE_ID, resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mResId = getArguments().getInt(RESOURCE_ID, 0);
        String packageName = getArguments().getString(PACKAGE_NAME);
        Activity activity = getActivity();
        try {
            // getResourcesForApplication throws NameNotFoundException when the package is not
            // installed; the warning below is then logged and no loader exists.
            mLoader = new AsyncBlockingImageLoader(activity.getPackageManager().getResourcesForApplication(packageName), this);
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
            // AsyncTasks on the default serial executor.
            mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Only the size is asked for here; the full decode starts from onMeasured once a
            // sample size is known.
            mLoader.startMeasuring(mResId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("skin-core/skin-selector", "Could not start loading preview", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a failed package lookup, where no loader was created.
        if (mLoader != null) {
            mLoader.destroy();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is used because setContentView below attaches the view to the dialog
        // window.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.preview_dialog_fragment, null);
        // The root view must be focusable to receive the key events handled by the listener below.
        rootView.setFocusable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinPreviewDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        // Any key event on the root view dismisses the dialog and is consumed by returning true.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                SkinPreviewDialogFragment.this.dismissAllowingStateLoss();
                return true;
            }
        });
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView; after content is set,
        // Dialog throws instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(rootView);
        // The window is widened to match parent once shown. The current attributes are copied
        // first so that only the width and height change.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Dialog dialog = (Dialog) dialogInterface;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(lp);
            }
        });
        return dialog;
    }

    @Override
    public void onLoadCancelled(int resId) {
        // dismissAllowingStateLoss does not throw if the activity has already saved its state, so
        // a late callback can still close the dialog.
        dismissAllowingStateLoss();
    }

    @Override
    public void onLoadFinished(int resId, Drawable result) {
        Activity activity = getActivity();
        // Views are only touched while attached; getActivity returns null after the fragment
        // detaches.
        if (activity != null) {
            View progressIndicator = getProgressView();
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.GONE);
            }
            ImageView imageView = getImageView();
            // Only a BitmapDrawable is displayed; for any other result the progress view is hidden
            // and the image view is left as it was.
            if (imageView != null && result instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) result;
                // The image view's existing layout params are edited in place to the drawable's
                // intrinsic size before the drawable is set.
                imageView.getLayoutParams().width = bitmapDrawable.getIntrinsicWidth();
                imageView.getLayoutParams().height = bitmapDrawable.getIntrinsicHeight();
                imageView.setImageDrawable(result);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMeasured(int[] resIds, int[] widths, int[] heights) {
        // Only the first entry of each array is used, and nothing is loaded while the dialog or
        // its window is missing.
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (dialog != null && window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            Point maxSize = new Point();
            // maxSize receives the display width and height in pixels, the bound the image is
            // tested against.
            display.getSize(maxSize);
            int sample = 1;
            // Example: a 4000x2000 image on a 1080x1920 display gives xScale 3.70 (log2 1.89,
            // rounds to 2, so 4) and yScale 1.04 (log2 0.06, rounds to 0, so 1), so sample is 4. A
            // scale of 1.3 rounds to 1 and leaves sample at 1.
            if (widths[0] > maxSize.x || heights[0] > maxSize.y) {
                // The image is bigger than the display, find out how much it should be
                // down sampled. The scale is rounded to the nearest power of two using
                // logarithms.
                double xScale = (1.f * widths[0]) / maxSize.x;
                double yScale = (1.f * heights[0]) / maxSize.y;
                xScale = Math.pow(2, Math.round(Math.log(xScale) / Math.log(2)));
                yScale = Math.pow(2, Math.round(Math.log(yScale) / Math.log(2)));
                // Both scales are exact powers of two, so the int cast loses nothing; the outer
                // max keeps sample at least 1.
                sample = (int) Math.max(sample, Math.max(xScale, yScale));
            }

            // Start loading the entire image, but provide a sample modifier so we get the
            // sub sampling applied while decoding.
            mLoader.startLoading(resIds[0], sample);
        }
    }

    /**
     * Looks up the framework progress id inside the dialog's content; returns null before the
     * dialog exists.
     */
    private View getProgressView() {
        Dialog dialog = getDialog();
        return dialog != null ? dialog.findViewById(android.R.id.progress) : null;
    }

    /**
     * Returns the framework icon view only when it is an ImageView, so callers get null instead of
     * a ClassCastException.
     */
    private ImageView getImageView() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            View view = dialog.findViewById(android.R.id.icon);
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }

}
