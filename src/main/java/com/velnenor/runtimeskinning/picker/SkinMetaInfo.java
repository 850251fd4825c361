/*
 * Reads a skin package's presentation meta data: a banner image, an ordered list of preview
 * drawables and an optional market link. getSkinMetaInfo takes two resource ids from the manifest
 * meta data and loads the skin's Resources. The constructor then parses a skin-info XML resource,
 * or treats the id as an array or drawable, and falls back to the separate preview id when no
 * previews were found. All parsing happens once, at construction. Resource and XML errors are
 * swallowed, so a partly parsed skin just yields fewer fields.
 */
package com.velnenor.runtimeskinning.picker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class provides meta data from the specified skin.
 */
public class SkinMetaInfo {
    private static final String ELEMENT_SKIN_INFO = "skin-info";

    private static final String ATTR_IMAGES = "previewImages";
    private static final String ATTR_BANNER = "bannerImage";
    private static final String ATTR_MARKET_URI = "marketUri";
    private static final String ATTR_MARKET_FILTER = "marketFilter";
    private static final String TYPE_ARRAY = "array";
    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_XML = "xml";

    /**
     * Set only when the XML gives a market URI and none of the filter packages is installed;
     * otherwise null.
     */
    private Uri mMarketUri;
    /**
     * Resource id of a png or jpg banner drawable in the skin package, or null when none
     * qualified.
     */
    private Integer mBannerImage;
    /**
     * Drawable resource ids from the skin package, in array order; each init call clears it before
     * filling, so the last successful source wins.
     */
    private final List<Integer> mPreviewImages;
    private final Context mContext;
    private final Resources mSkinResources;

    /**
     * A zero id means absent; errors from the skin-info resource leave whatever fields were set
     * before the failure.
     */
    SkinMetaInfo(Context context, Resources skinResources, int skinInfoResId,
                 int previewArrayResId) {
        super();
        if (context == null || skinResources == null) {
            throw new IllegalArgumentException();
        }

        mContext = context;
        mSkinResources = skinResources;
        mPreviewImages = new ArrayList<Integer>();

        boolean attPreviews = false;

        if (skinInfoResId != 0) {
            try {
                final String type = mSkinResources.getResourceTypeName(skinInfoResId);
                // An xml resource is parsed as a skin-info document; any other type is handled as
                // a preview array or single drawable.
                if (TYPE_XML.equals(type)) {
                    XmlResourceParser xrp = mSkinResources.getXml(skinInfoResId);
                    try {
                        initFromXml(xrp);
                    } finally {
                        xrp.close();
                    }
                } else {
                    initDrawables(skinInfoResId);
                }
            } catch (Resources.NotFoundException ignore) {
            } catch (IOException ignore) {
            } catch (XmlPullParserException ignore) {
            }
        }

        if (!mPreviewImages.isEmpty()) {
            attPreviews = true;
        }

        // The separate preview id is only a fallback, read when the skin-info resource yielded no
        // previews, for example an xml with no previewImages attribute.
        if (!attPreviews && previewArrayResId != 0) {
            try {
                initDrawables(previewArrayResId);
            } catch (Resources.NotFoundException ignore) {
            }
        }
    }

    public static SkinMetaInfo getSkinMetaInfo(Context context, PackageInfo skin)
            throws PackageManager.NameNotFoundException {
        if (context == null || skin == null) {
            throw new IllegalArgumentException();
        }

        int skinInfoResId = 0;
        int previewArrayResId = 0;

        // metaData is null when the PackageInfo was fetched without PackageManager.GET_META_DATA,
        // and then both ids stay zero.
        if (skin.applicationInfo.metaData != null) {
            skinInfoResId = skin.applicationInfo.metaData.getInt(
                    "com.velnenor.runtimeskinning.core.SKIN_INFO", 0);
            previewArrayResId = skin.applicationInfo.metaData.getInt(
                    "com.velnenor.runtimeskinning.core.SKIN_PREVIEW", 0);
        }

        // Returns null rather than an empty instance when the skin declares neither resource;
        // NameNotFoundException from loading the skin's Resources propagates to the caller.
        if (skinInfoResId == 0 && previewArrayResId == 0) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        Resources skinResources = pm.getResourcesForApplication(skin.applicationInfo);
        return new SkinMetaInfo(context, skinResources, skinInfoResId, previewArrayResId);
    }

    public Integer getBannerImage() {
        return mBannerImage;
    }

    public List<Integer> getPreviewImages() {
        return mPreviewImages;
    }

    public Uri getMarketUri() {
        return mMarketUri;
    }

    public Resources getSkinResources() {
        return mSkinResources;
    }

    /**
     * Accepts exactly one skin-info element; any other element outside it, or a second skin-info,
     * throws, and the constructor's catch discards the error.
     */
    private void initFromXml(XmlResourceParser xrp)
            throws IOException, XmlPullParserException {
        boolean attSkinInfo = false;
        for (int eventType = xrp.getEventType(); eventType != XmlResourceParser.END_DOCUMENT;
                eventType = xrp.next()) {
            if (eventType == XmlResourceParser.START_TAG) {
                final String tagName = xrp.getName();
                if (ELEMENT_SKIN_INFO.equals(tagName)) {
                    if (attSkinInfo) {
                        throw new XmlPullParserException("Duplicate element, " + tagName, xrp,
                            null);
                    }
                    attSkinInfo = true;
                    // Attributes are read without a namespace; a missing or non-reference
                    // attribute yields 0 and is skipped.
                    int previewImagesResId = xrp.getAttributeResourceValue(null, ATTR_IMAGES, 0);
                    if (previewImagesResId != 0) {
                        initDrawables(previewImagesResId);
                    }
                    int bannerImageResId = xrp.getAttributeResourceValue(null, ATTR_BANNER, 0);
                    if (bannerImageResId != 0) {
                        initBanner(bannerImageResId);
                    }
                    String marketUri   = xrp.getAttributeValue(null, ATTR_MARKET_URI);
                    String marketFilter = xrp.getAttributeValue(null, ATTR_MARKET_FILTER);
                    initMarketUri(marketUri, marketFilter);

                    // Consumes the element's children so the loop does not report nested tags as
                    // unexpected.
                    skipCurrentTag(xrp);
                } else {
                    throw new XmlPullParserException("Unexpected element, " + tagName, xrp, null);
                }
            }
        }
    }

    /**
     * Example: with src set and filter "p1, p2", each entry is trimmed, and if p2 is installed the
     * method returns with mMarketUri left null; if neither is installed, or the filter is empty,
     * src is parsed into mMarketUri. An empty src leaves it unset.
     */
    private void initMarketUri(String src, String filter) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        String[] marketFilter;
        if (TextUtils.isEmpty(filter)) {
            marketFilter = null;
        } else {
            marketFilter = TextUtils.split(filter, ",");
        }
        if (marketFilter != null) {
            PackageManager pm = mContext.getPackageManager();
            for (int idx = 0; idx < marketFilter.length; idx++) {
                String packageName = marketFilter[idx].trim();
                try {
                    pm.getPackageInfo(packageName, 0);
                    return; // App installed
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }
        }
        // None of the filter packages is installed
        mMarketUri = Uri.parse(src);
    }

    /**
     * Accepts only drawable resources, and excludes nine-patch files even though they end in .png.
     */
    private void initBanner(int resId) {
        final String type = mSkinResources.getResourceTypeName(resId);
        if (TYPE_DRAWABLE.equals(type)) {
            TypedValue value = new TypedValue();
            // With resolveRefs true, value.string holds the resolved file path, e.g.
            // res/drawable/banner.PNG, which lower-casing turns into an accepted .png.
            mSkinResources.getValue(resId, value, true);
            if (value.string != null) {
                final String valueStr = String.valueOf(value.string).toLowerCase(Locale.ENGLISH);
                if ((valueStr.endsWith(".png") || valueStr.endsWith(".jpg"))
                        && !valueStr.endsWith(".9.png")) {
                    mBannerImage = resId;
                }
            }
        }
    }

    /**
     * Types other than array or drawable leave the preview list untouched.
     */
    private void initDrawables(int resId) {
        String typeStr = mSkinResources.getResourceTypeName(resId);
        if (TYPE_ARRAY.equals(typeStr)) {
            initDrawablesFromArray(resId);
        } else if (TYPE_DRAWABLE.equals(typeStr)) {
            initDrawablesFromDrawable(resId);
        }
    }

    /**
     * Entries that are not references (id 0) or point to non-drawable resources are dropped, so a
     * three-item array holding one color yields two previews.
     */
    private void initDrawablesFromArray(int resId) {
        mPreviewImages.clear();
        TypedArray typedArray = mSkinResources.obtainTypedArray(resId);
        try {
            for (int idx = 0, cnt = typedArray.length(); idx < cnt; idx++) {
                final int rid = typedArray.getResourceId(idx, 0);
                if (rid != 0) {
                    final String typeStr = mSkinResources.getResourceTypeName(rid);
                    if (TYPE_DRAWABLE.equals(typeStr)) {
                        mPreviewImages.add(rid);
                    }
                }
            }
        } finally {
            typedArray.recycle();
        }
    }

    private void initDrawablesFromDrawable(int resId) {
        mPreviewImages.clear();
        mPreviewImages.add(resId);
    }

    /**
     * Called while positioned on a START_TAG at depth d; advances to the matching END_TAG at depth
     * d, or to the end of the document.
     */
    private static void skipCurrentTag(XmlPullParser xpp)
            throws IOException, XmlPullParserException {
        int outerDepth = xpp.getDepth();
        int type;
        while ((type = xpp.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                || xpp.getDepth() > outerDepth)) {
        }
    }

}
