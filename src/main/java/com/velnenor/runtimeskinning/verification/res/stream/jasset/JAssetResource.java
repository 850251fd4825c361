/*
 * Holds one decoded resource's values keyed by qualifier, plus optional per-qualifier sizes and
 * included resource ids, and serves them through the Resource interface. Streams, XML parsers and
 * file descriptors are opened by the owning decoder from the stored TypedValue, so each open fails
 * with FileNotFoundException when the qualifier has no value. Instances are reused: setTo resets
 * the id and type and empties the maps, putValue fills values, and recycleValues hands the values
 * back to a recycler. The size and included maps are created only on first use.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.util.Recycler;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class JAssetResource implements Resource {

    private final Map<ResourceQualifiers, TypedValue> mValues;

    /**
     * Created lazily by setSize; each entry holds width at index 0 and height at index 1.
     */
    private Map<ResourceQualifiers, float[]> mSizes;

    /**
     * Created lazily by setIncluded; it stays null for resources that never record included ids.
     */
    private Map<ResourceQualifiers, int[]> mIncluded;

    private final JAssetResourceDecoder mDecoder;

    private int mId;

    private String mResourceType;

    JAssetResource(JAssetResourceDecoder decoder) {
        mDecoder = decoder;
        mValues = new HashMap<ResourceQualifiers, TypedValue>();
    }

    /**
     * Prepares a reused instance for a new resource. The maps are cleared but kept allocated, so
     * earlier values dropped here are not passed to a recycler.
     */
    void setTo(int resId, String resourceType) {
        mId = resId;
        mResourceType = resourceType;
        mValues.clear();
        if (mSizes != null) {
            mSizes.clear();
        }
        if (mIncluded != null) {
            mIncluded.clear();
        }
    }

    /**
     * Returns true only when the qualifier had no value yet; a duplicate replaces the stored value
     * and returns false.
     */
    boolean putValue(JAssetResourceQualifiers qualifier, TypedValue inValue) {
        return mValues.put(qualifier, inValue) == null;
    }

    /**
     * After this call getQualifiers is empty, so every open method throws until new values are
     * put.
     */
    void recycleValues(Recycler<TypedValue> recycler) {
        for (TypedValue value : mValues.values()) {
            recycler.offer(value);
        }
        mValues.clear();
    }

    JAssetResourceDecoder getDecoder() {
        return mDecoder;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean getValue(ResourceQualifiers qualifier, TypedValue outValue) {
        boolean result = false;
        final TypedValue tv = mValues.get(qualifier);
        if (tv != null) {
            // Copies the stored value into the caller's object, so the caller can modify outValue
            // without changing the stored entry.
            outValue.setTo(tv);
            result = true;
        }
        return result;
    }

    @Override
    public int getReference(ResourceQualifiers qualifier) {
        final TypedValue tv = mValues.get(qualifier);
        // Only a TYPE_REFERENCE value yields its data; a missing qualifier or any other type gives
        // 0.
        return (tv != null && tv.type == TypedValue.TYPE_REFERENCE) ? tv.data : 0;
    }

    @Override
    public int[] getIncluded(ResourceQualifiers qualifier) {
        return mIncluded != null ? mIncluded.get(qualifier) : null;
    }

    @Override
    public String getResourceType() {
        return mResourceType;
    }

    @Override
    public Set<ResourceQualifiers> getQualifiers() {
        // Returns the map's live key set, so it reflects later putValue, setTo and recycleValues
        // calls.
        return mValues.keySet();
    }

    @Override
    public Set<ResourceQualifiers> getQualifierDiff(final Set<ResourceQualifiers> opponent) {
        if (opponent == null) {
            throw new IllegalArgumentException();
        }
        // Starts from the qualifiers the opponent set lacks. For drawables, each qualifier that
        // isDrawableMatch pairs with any opponent entry is then dropped. For example, with {a, b}
        // against {b} where a matches b, the result goes from {a} to empty.
        final HashSet<ResourceQualifiers> result = new HashSet<ResourceQualifiers>(
                mValues.keySet());
        result.removeAll(opponent);

        if (ResourceUtil.isDrawable(this)) {
            for (Iterator<ResourceQualifiers> it = result.iterator(); it.hasNext();) {
                final ResourceQualifiers rq = it.next();
                for (ResourceQualifiers o : opponent) {
                    if (rq.isDrawableMatch(o)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public InputStream openStream(ResourceQualifiers qualifier) throws IOException {
        final TypedValue tv = mValues.get(qualifier);
        if (tv == null) {
            throw new FileNotFoundException(qualifier.toString());
        }

        return mDecoder.openStream(tv);
    }

    @Override
    public XmlResourceParser openXml(ResourceQualifiers config) throws IOException {
        final TypedValue tv = mValues.get(config);
        if (tv == null) {
            throw new FileNotFoundException(config.toString());
        }

        return mDecoder.openXml(tv);
    }

    @Override
    public boolean isTrusted() {
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFileDescriptor(ResourceQualifiers config)
            throws IOException {
        final TypedValue tv = mValues.get(config);
        if (tv == null) {
            throw new FileNotFoundException(config.toString());
        }

        return mDecoder.openAssetFileDescriptor(tv);
    }

    @Override
    public float getHeight(ResourceQualifiers qualifier) {
        final float[] wh = mSizes == null ? null : mSizes.get(qualifier);
        // NaN signals that no size was recorded for the qualifier.
        return wh == null ? Float.NaN : wh[1];
    }

    @Override
    public float getWidth(ResourceQualifiers qualifier) {
        final float[] wh = mSizes == null ? null : mSizes.get(qualifier);
        return wh == null ? Float.NaN : wh[0];
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("{src=").append(mDecoder).append(",id=0x")
                .append(Integer.toHexString(mId)).append(",type=").append(mResourceType)
                .append(",configs=").append(getQualifiers());
        if (mIncluded != null) {
            final HashSet<Integer> included = new HashSet<Integer>();
            for (int[] includes : mIncluded.values()) {
                for (int id : includes) {
                    included.add(id);
                }
            }
            b.append(",included=").append(included);
        }

        b.append(",values=");
        valuesToString(b);
        return b.append("}").toString();
    }

    void setSize(ResourceQualifiers qualifier, float width, float height) {
        if (mSizes == null) {
            mSizes = new HashMap<ResourceQualifiers, float[]>();
        }

        // Sets the size for one qualifier. An existing array is updated in place, so a second call
        // for the same qualifier overwrites the width and height rather than adding an entry.
        float[] wh = mSizes.get(qualifier);
        if (wh == null) {
            wh = new float[] {
                    width, height
            };
            mSizes.put(qualifier, wh);
        } else {
            wh[0] = width;
            wh[1] = height;
        }
    }

    void setIncluded(ResourceQualifiers qualifier, int... included) {
        if (mIncluded == null) {
            mIncluded = new HashMap<ResourceQualifiers, int[]>();
        }
        // Replaces any ids already stored for the qualifier, and stores the passed array as is.
        mIncluded.put(qualifier, included);
    }

    private void valuesToString(final StringBuilder b) {
        boolean first = true;
        for (Map.Entry<ResourceQualifiers, TypedValue> e : mValues.entrySet()) {
            if (!first) {
                b.append("; ");
            }
            b.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
    }

}
