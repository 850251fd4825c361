package com.velnenor.runtimeskinning.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.runtimeskinning.picker.items.Skin;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PackagePickerActivity extends Activity {
    /**
     * The extra must be a float array of exactly six values, indexed by H, S, V, HT, ST and VT
     * below.
     */
    protected static final String EXTRA_HSV_COLOR_AND_TOLERANCE =
            "com.velnenor.runtimeskinning.hsvcolorandtolerance";

    /**
     * These are indices into both the query array and the three-element HSV array from
     * Color.colorToHSV.
     */
    private static final int H = 0;
    private static final int S = 1;
    private static final int V = 2;
    private static final int HT = 3;
    private static final int ST = 4;
    private static final int VT = 5;

    private static class MatchingTask extends AsyncTask<float[], Integer, Intent> {
        private final WeakReference<PackagePickerActivity> mActivityReference;
        private final Context mContext;
        private final SkinManager mSkinManager;

        public MatchingTask(final PackagePickerActivity activity) {
            mActivityReference = new WeakReference<>(activity);
            // The task holds the application context and only a weak reference to the activity, so
            // a finished activity can still be collected while matching runs.
            mContext = activity.getApplicationContext();
            mSkinManager = new SkinManager(mContext);
        }

        @Override
        protected Intent doInBackground(final float[]... params) {
            final float[] queriedColor = params[0];
            Intent data = null;
            final TreeMap<Double, Skin> matches =
                    getSkinsForColor(mContext, queriedColor, mSkinManager);
            if (!matches.isEmpty()) {
                data = new Intent();
                final Map.Entry<Double, Skin> entry = matches.firstEntry();
                data.setData(Uri.parse("package:"
                        + entry.getValue().getPackageInfo().packageName));
            }
            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            final PackagePickerActivity activity = mActivityReference.get();
            // If the activity is gone, the result is dropped.
            if (activity != null) {
                if (data != null) {
                    activity.setResult(Activity.RESULT_OK, data);
                }
                activity.finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        final float[] queriedColor =
                extras == null ? null : extras.getFloatArray(EXTRA_HSV_COLOR_AND_TOLERANCE);

        // Set first so that every early finish, and a run with no match, reports RESULT_CANCELED.
        // Only a match replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        if (queriedColor == null || queriedColor.length != 6) {
            Log.e(Constants.TAG,
                    "The required HSV extra was not added from the launching Activity.");
            finish();
            return;
        }

        // All bounds are inclusive: hue 0-360, hue tolerance 0-180, and the other four values 0-1.
        if (queriedColor[H] < 0 || queriedColor[H] > 360 || queriedColor[S] < 0
                || queriedColor[S] > 1 || queriedColor[V] < 0 || queriedColor[V] > 1
                || queriedColor[HT] < 0 || queriedColor[HT] > 180 || queriedColor[ST] < 0
                || queriedColor[ST] > 1 || queriedColor[VT] < 0 || queriedColor[VT] > 1) {
            Log.w(Constants.TAG, "HSV Color Splice invalid!"
                    + " Hue must be 0-360, saturation must be 0-1, value must be 0-1,"
                    + " hue tolerance must be 0-180, saturation tolerance must be 0-1"
                    + " and value tolerance must be 0-1");

            finish();
            return;
        }

        final MatchingTask task = new MatchingTask(this);
        task.execute(queriedColor);
    }

    /**
     * The returned list is sorted by euclidean distance to the queriedColor.
     * This distance is the distance between the skin and the queried hsv color
     * in a three dimensional vector space created to accommodate two 3D spherical coordinate
     * systems.
     * 
     * @param context
     *            the context
     * @param queriedColor
     *            the selected color and the color interval
     * @param skinManager
     *            a skin manager
     * @return the list of skins that matches the color
     */
    static TreeMap<Double, Skin> getSkinsForColor(final Context context,
            final float[] queriedColor, final SkinManager skinManager) {
        // Keys are match distances, so the TreeMap's first entry is the closest skin.
        final TreeMap<Double, Skin> skinsForColor = new TreeMap<Double, Skin>();
        final List<Skin> skins = skinManager.getSkins();
        for (final Skin skin : skins) {
            try {
                // Check that the skin has a skin color set, otherwise skip evaluating it.
                final int skinColor = skin.getSkinColor(context);
                // A color int of 0 is also fully transparent black, so a skin with that color is
                // skipped too.
                if (skinColor != 0) {
                    // Convert the theme color from RGB to HSV coordinates
                    final float[] themeHSV = new float[3];
                    Color.colorToHSV(skinColor, themeHSV);
                    // Calculate HSV intervals from requested color
                    // and the tolerance (A red request color mean a start hue of 300 degrees and
                    // end hue of 60 degrees)
                    float hueTolerance = queriedColor[HT];
                    // The end is computed before the 180 adjustment below, so it always uses the
                    // full tolerance. For H=350 and HT=20, 370 wraps to 10.
                    float endInterval = queriedColor[H] + hueTolerance;
                    // Handle the case when the start interval is negative or if the end interval
                    // is 360 degrees or greater
                    if (endInterval >= 360) {
                        endInterval %= 360;
                    }
                    // At HT=180 the start and end would land on the same hue. For H=90, both would
                    // be 270, and only hue 270 would match. With 179, the start is 271 and the
                    // interval wraps to cover every hue except those strictly between 270 and 271.
                    if (hueTolerance == 180) {
                        // Trick to handle when the interval is 180 degrees in size
                        hueTolerance--;
                    }
                    float startInterval = queriedColor[H] - hueTolerance;
                    // For example, H=10 and HT=20 give -10, which becomes 350.
                    while (startInterval < 0) {
                        startInterval += 360;
                    }
                    // The saturation and value bounds are clamped to 0-1 and do not wrap.
                    final float saturationMax =
                            Math.min(1, queriedColor[S] + queriedColor[ST]);
                    final float saturationMin =
                            Math.max(0, queriedColor[S] - queriedColor[ST]);
                    final float valueMax = Math.min(1, queriedColor[V] + queriedColor[VT]);
                    final float valueMin = Math.max(0, queriedColor[V] - queriedColor[VT]);
                    if (themeHSV[V] <= valueMax && themeHSV[V] >= valueMin
                            && themeHSV[S] <= saturationMax && themeHSV[S] >= saturationMin
                            && isHueWithinTolerance(endInterval, startInterval, themeHSV[H])) {
                        double dist = getHSVCoordinatesDelta(themeHSV, queriedColor);
                        // On a tie, the later skin moves up by a whole 1.0. A whole step can pass
                        // other real squared distances, which reach at most 5, so the skin found
                        // first keeps the lower key.
                        while (skinsForColor.containsKey(dist)) {
                            // Unlikely to happen, but if several skins has the same coordinates
                            // increase the distance until there is an unused space
                            dist++;
                        }
                        skinsForColor.put(dist, skin);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(Constants.TAG, "Could not find resources for the skin "
                        + skin.getPackageInfo().applicationInfo.packageName);
            } catch (Resources.NotFoundException e) {
                Log.w(Constants.TAG,
                        "The meta data com.velnenor.runtimeskinning.core.SKIN_COLOR"
                                + " is not a color resource.", e);
            }
        }
        return skinsForColor;
    }

    /**
     * As hue is in a range where 0 and 360 means the same, two cases needs to be handled.
     * The hue tolerance could span between 360 and 0 degrees in hue (i.e. from start to end),
     * or it could go in below 0 degrees and start again at 360 which would mean that in fact it
     * starts at its end.
     * 
     * @param maxInterval
     *            the higher end of the hue interval
     * @param minInterval
     *            the lower end of the hue interval
     * @param skinInterval
     *            the hue that is to be evaluated for being between minInterval and maxInterval
     * @return true if the hue of the skin is within the queried hue interval
     */
    private static boolean isHueWithinTolerance(final float maxInterval,
            final float minInterval, final float skinInterval) {
        // Want to cover two cases
        // 1: The interval is "loose", so that for the start interval for instance
        // could be below 0 where it would start at 360 again
        // 2: The interval is "tight", and should be within the interval

        final boolean result;
        // When start is not above end, the interval does not cross 0. For example, 330 to 350
        // accepts hues between them.
        if (minInterval <= maxInterval) {
            result = skinInterval <= maxInterval && skinInterval >= minInterval;
        } else {
            // When start is above end, the interval wraps through 0. For H=350 and HT=20, start is
            // 330 and end is 10, so hues of 10 or less, or 330 or more, match.
            result = skinInterval <= maxInterval || skinInterval >= minInterval;
        }
        return result;
    }

    /**
     * Returns the euclidean distance between two color coordinates in a three
     * dimensional vector space created to accommodate two 3D spherical coordinate
     * systems. The HSV color wheel is transformed into the RGB cube in order to
     * get continuity in the color coordinates, so that bright yellow and pure
     * red are next to each other. The black and white poles are forced to the same
     * place in order to be able to handle the case where "all colors are tolerated",
     * as there is no practical way of handling such a case otherwise.
     * 
     * @param skinColorHSV
     *            the skin hsv coordinates
     * @param queryColorHSV
     *            the queried hsv coordinates
     * @return the distance
     */
    private static double getHSVCoordinatesDelta(final float[] skinColorHSV,
            final float[] queryColorHSV) {
        // The transform the point distances in the HSV color wheel is made into 3D "flat cylinder"
        // coordinates
        // The bottom of the cylinder corresponds to black and the top of the cylinder
        // corresponds to white
        final double skinTranslatedX =
                skinColorHSV[S] * skinColorHSV[V]
                        * Math.cos(skinColorHSV[H] * Math.PI / 180.0); // Translation
        // X on the wheel is R in RGB mapping
        final double skinTranslatedY =
                skinColorHSV[S] * skinColorHSV[V]
                        * Math.sin(skinColorHSV[H] * Math.PI / 180.0); // Translation
        // Y on the wheel is G in RGB mapping
        // The black center and white center of the color wheel are mapped to one point
        // which is equivalent to stretching the cylinder to fill the entire volume of
        // a cube
        // This is done in order to be able to do a "color intersection" that looks over
        // the whole volume of the RGB cube
        final float skinRGBCubeShapedZ = skinColorHSV[V]; // Translation Z on the "cylinder"
        // is B in RGB mapping

        final double queryTranslatedX =
                queryColorHSV[S] * queryColorHSV[V]
                        * Math.cos(queryColorHSV[H] * Math.PI / 180.0); // Translation
        // from
        // polar
        // to
        // RGB
        // X on the wheel is R in RGB mapping
        final double queryTranslatedY =
                queryColorHSV[S] * queryColorHSV[V]
                        * Math.sin(queryColorHSV[H] * Math.PI / 180.0); // Translation
        // from
        // polar
        // to
        // RGB
        // Y on the wheel is G in RGB mapping
        final float queryRGBCubeShapedZ =
                queryColorHSV[V]; // Translation Z on the "cylinder"
        // is B in RGB mapping

        // The separate axis Euclidean distance between the two color coordinates
        final double result =
                Math.pow((skinTranslatedX - queryTranslatedX), 2)
                        + Math.pow((skinTranslatedY - queryTranslatedY), 2)
                        + Math.pow((skinRGBCubeShapedZ - queryRGBCubeShapedZ), 2);

        // This is the sum of squares with no square root; key order matches true distance order.
        // Pure red (0,1,1) against pure green (120,1,1) gives 2.25 + 0.75 + 0 = 3.0. Any color
        // with V=0 maps to the origin, whatever its hue.
        return result;
    }
}
