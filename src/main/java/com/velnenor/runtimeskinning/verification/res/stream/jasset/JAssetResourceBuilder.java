/*
 * Builds pooled JAssetResource objects from values read out of a skin's resource table, then
 * checks whether each stored value can really be decoded for its use. A caller gets an instance
 * from create, fills it with one TypedValue per qualifier through build, runs the validate method
 * for the resource's kind, and hands it back through offer so it can be reused. Every TypedValue
 * comes from the shared TypedValuePool.TYPED_VALUES: values stored by build stay with the resource
 * until offer recycles them, while each validate method borrows one and returns it. One
 * BitmapFactory.Options and one device-default theme are reused across all decodes.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.Pool;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class JAssetResourceBuilder implements ResourceBuilder {

    private final JAssetResourceDecoder mDecoder;

    /**
     * Built from the decoder's own Resources, so XML drawables are parsed against the skin package
     * with Theme_DeviceDefault applied.
     */
    private final Resources.Theme mDeviceDefaultTheme;

    /**
     * Shared by every bitmap decode in validateDrawable instead of being allocated per call.
     */
    private final BitmapFactory.Options mOptions;

    private final Pool<JAssetResource> mPool;

    JAssetResourceBuilder(JAssetResourceDecoder decoder) {
        // Pool backed by a two-slot array. newInstance reads mDecoder only when the pool needs a
        // fresh object, and by then the constructor has assigned the field, so creating the pool
        // before the null check does no harm.
        mPool = new Pool<JAssetResource>(new JAssetResource[2]) {

            @Override
            public void offer(JAssetResource t) {
                // Hands the resource's stored TypedValues back to the shared pool before the
                // resource itself is pooled.
                t.recycleValues(TypedValuePool.TYPED_VALUES);
                super.offer(t);
            }

            @Override
            protected JAssetResource newInstance() {
                return new JAssetResource(mDecoder);
            }
        };
        mOptions = new BitmapFactory.Options();
        if (decoder == null) {
            throw invalidArgument();
        }
        mDecoder = decoder;
        // Each builder creates its own theme from the skin's Resources, not from the device's
        // resources.
        mDeviceDefaultTheme = decoder.getResources().newTheme();
        mDeviceDefaultTheme.applyStyle(android.R.style.Theme_DeviceDefault, true);

    }

    JAssetResourceDecoder getDecoder() {
        return mDecoder;
    }

    @Override
    public Resource create(int resId, String resourceType) {
        // A zero id, a null type and an empty type are all rejected, because TextUtils.isEmpty
        // treats null as empty.
        if (resId == 0 || TextUtils.isEmpty(resourceType)) {
            throw invalidArgument();
        }
        return get(resId, resourceType);
    }

    @Override
    public void build(Resource res, ResourceQualifiers qualifier, int type, int data, String string) throws IOException {
        if (!(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        // This TypedValue is not returned here; it is handed to the resource by putValue and
        // released later when offer recycles the resource.
        TypedValue tv = TypedValuePool.TYPED_VALUES.take();
        // The cookie ties the value to this decoder's package. The decoder's openStream and
        // openXml check it before opening the file named by tv.string.
        tv.assetCookie = mDecoder.getCookie();
        tv.resourceId = jres.getId();
        tv.type = type;
        tv.data = data;
        tv.string = string;
        if (qualifier instanceof JAssetResourceQualifiers) {
            // The density comes from the qualifier's Config. For example, a Config with density
            // 480 gives tv.density 480.
            tv.density = ((JAssetResourceQualifiers) qualifier).getConfig().density;
        }
        // A false result is treated as a duplicate qualifier and ends the parse with an
        // IOException.
        if (!jres.putValue((JAssetResourceQualifiers) qualifier, tv)) {
            throw new IOException("Duplicated value for " + qualifier + " (" + tv + ")");
        }

    }

    @Override
    public boolean validateDrawable(Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException {
        if (resourceful == null || !(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        // Stays false when none of the branches below recognizes the value's type.
        boolean decoded = false;
        TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
        try {
            try {
                // Fills outValue with the value stored for this exact qualifier. A missing value
                // throws an IOException instead of returning false.
                if (!res.getValue(qualifier, outValue)) {
                    throw new IOException("Could not fetch value for " + qualifier + "from " + res);
                }
                // Bitmap and nine-patch values go to the same decoder, and the last argument is
                // true only for nine-patch.
                if (ResourceUtil.isBitmapDrawable(outValue)) {
                    decoded = JAssetDrawableUtil.decodeBitmap(jres, qualifier, outValue, mOptions, false);
                } else if (ResourceUtil.isNinePatchDrawable(outValue)) {
                    decoded = JAssetDrawableUtil.decodeBitmap(jres, qualifier, outValue, mOptions, true);
                } else if (ResourceUtil.isXmlValue(outValue)) {
                    // XML drawables are parsed with the skin's Resources and the device-default
                    // theme built in the constructor.
                    decoded = JAssetDrawableUtil.decodeXml(mDecoder.getResources(), mDeviceDefaultTheme, resourceful, jres, qualifier);
                } else if (ResourceUtil.isColorValue(outValue) || outValue.type == TypedValue.TYPE_REFERENCE) {
                    decoded = true;
                }

            } catch (XmlPullParserException e) {
                // Parser errors are rethrown as an IOException carrying the resource's string
                // form, so callers handle only one exception type.
                throw new IOException(String.valueOf(res), e);
            }
            return decoded;
        } finally {
            // Runs on every exit, including thrown exceptions, so the borrowed TypedValue always
            // goes back to the pool.
            TypedValuePool.TYPED_VALUES.offer(outValue);
        }
    }

    @Override
    public boolean validateColor(Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException {
        if (resourceful == null || !(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        boolean decoded = false;
        TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
        try {
            try {
                if (!res.getValue(qualifier, outValue)) {
                    throw new IOException("Could not fetch value for " + qualifier + "from " + res);
                }
                // Plain color values pass as they are. Only XML values are decoded, and any other
                // type returns false.
                if (ResourceUtil.isColorValue(outValue)) {
                    decoded = true;
                } else if (ResourceUtil.isXmlValue(outValue)) {
                    decoded = JAssetColorUtil.decodeXml(resourceful, jres, qualifier);
                }
            } catch (XmlPullParserException e) {
                throw new IOException(String.valueOf(res), e);
            }
            return decoded;
        } finally {
            TypedValuePool.TYPED_VALUES.offer(outValue);
        }
    }

    @Override
    public boolean validatePropertyAnimator(Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException {
        if (resourceful == null || !(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        boolean decoded = false;
        TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
        try {
            try {
                if (!res.getValue(qualifier, outValue)) {
                    throw new IOException("Could not fetch value for " + qualifier + "from " + res);
                }
                // Only XML values can be property animators; any other type returns false.
                if (ResourceUtil.isXmlValue(outValue)) {
                    decoded = JAssetPropertyAnimatorUtil.decodeXml(resourceful, jres, qualifier);
                }
            } catch (XmlPullParserException e) {
                throw new IOException(String.valueOf(res), e);
            }
            return decoded;
        } finally {
            TypedValuePool.TYPED_VALUES.offer(outValue);
        }
    }

    @Override
    public boolean validateViewAnimation(Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException {
        if (resourceful == null || !(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        boolean decoded = false;
        TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
        try {
            try {
                if (!res.getValue(qualifier, outValue)) {
                    throw new IOException("Could not fetch value for " + qualifier + "from " + res);
                }
                // As with animators, only an XML value is decoded, and other types return false.
                if (ResourceUtil.isXmlValue(outValue)) {
                    decoded = JAssetViewAnimationUtil.decodeXml(resourceful, jres, qualifier);
                }
            } catch (XmlPullParserException e) {
                throw new IOException(String.valueOf(res), e);
            }
            return decoded;
        } finally {
            TypedValuePool.TYPED_VALUES.offer(outValue);
        }
    }

    @Override
    public boolean validateInterpolator(Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException {
        if (resourceful == null || !(res instanceof JAssetResource) || qualifier == null) {
            throw invalidArgument();
        }
        JAssetResource jres = (JAssetResource) res;
        boolean decoded = false;
        TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
        try {
            try {
                if (!res.getValue(qualifier, outValue)) {
                    throw new IOException("Could not fetch value for " + qualifier + "from " + res);
                }
                // Interpolators are likewise accepted only from XML.
                if (ResourceUtil.isXmlValue(outValue)) {
                    decoded = JAssetInterpolatorUtil.decodeXml(resourceful, jres, qualifier);
                }
            } catch (XmlPullParserException e) {
                throw new IOException(String.valueOf(res), e);
            }
            return decoded;
        } finally {
            TypedValuePool.TYPED_VALUES.offer(outValue);
        }
    }

    @Override
    public void offer(Resource instance) {
        // Resources of any other implementation are ignored and not pooled.
        if (instance instanceof JAssetResource) {
            mPool.offer((JAssetResource) instance);
        }
    }

    private static IllegalArgumentException invalidArgument() {
        return new IllegalArgumentException();
    }

    private JAssetResource get(int resId, String resourceType) {
        // Reuses a pooled instance and resets its id and type. The caller owns it until it is
        // passed back through offer.
        final JAssetResource res = mPool.take();
        res.setTo(resId, resourceType);
        return res;
    }
}
