package com.velnenor.runtimeskinning.verification.permissions.xml;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceDimension;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;

/**
 * Implementation of ResourceAttributes based on an {@link AttributeSet}.
 *
 * @hide
 */
class XmlResourceAttributes implements ResourceAttributes {

    private final AttributeSet mAttrs;
    private final String mPackageName;
    private final Resources mResources;
    private final boolean mLocal;

    /**
     * Constructor.
     *
     * @param attributeSet
     *            the attributes to wrap, must not be <code>null</code>
     * @param resources
     *            the resources of the package that the attributes belong to,
     *            must not be <code>null</code>
     * @param packageName
     *            the package name used when resource reference without any
     *            package is found within this package
     * @param local
     *            defines if this attribute set only contains local attributes
     * @throws NullPointerException
     *             if any of the parameters are <code>null</code>
     */
    XmlResourceAttributes(AttributeSet attributeSet, Resources resources,
            String packageName, boolean local) {

        // The package name is not checked. It is only used when a local set resolves a resource
        // name.
        if (attributeSet == null || resources == null) {
            throw new NullPointerException("Parameters must not be null");
        }

        mAttrs = attributeSet;
        mResources = resources;
        mPackageName = packageName;
        mLocal = local;
    }

    @Override
    public String getString(String attribute) {
        // Every getter returns null for a null attribute name.
        String string = null;

        if (attribute != null) {

            Integer id = getResourceIdentifier(attribute);

            if (id != null) {
                try {
                    string = mResources.getString(id);
                }
                catch (Resources.NotFoundException e) {
                    // ignore and continue
                }
            }

            // attribute is not a resource, attempt to use the raw value
            if (string == null) {
                // The null namespace matches attributes written without a namespace prefix.
                string = mAttrs.getAttributeValue(null, attribute);
            }
        }

        return string;
    }

    @Override
    public ResourceDimension getDimension(String attribute) {
        ResourceDimension dimension = null;

        if (attribute != null) {

            // attempt to read if this can be found as a value resource
            Integer id = getResourceIdentifier(attribute);

            if (id != null) {
                TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
                try {
                    // get raw unlocalized value for resource
                    mResources.getValue(id, outValue, true);

                    // Resources of any other type leave the dimension null, so the raw attribute
                    // text is parsed instead.
                    if (outValue.type == TypedValue.TYPE_DIMENSION) {
                        dimension = new ResourceDimension(outValue.data);
                    }
                }
                catch (Resources.NotFoundException e) {
                    // ignore
                }
                catch (IllegalArgumentException e) {
                    // not found as dimension resource, ignore
                    Log.w("skin-core/skin-verification-lib",
                            "Illegal dimension value for 0x" + Integer.toHexString(id), e);
                }
                finally {
                    // The pooled value is returned on every path, including after exceptions. The
                    // dimension has already copied its data, so nothing keeps a reference to it.
                    TypedValuePool.TYPED_VALUES.offer(outValue);
                }
            }

            // attempt to read this raw dimension value
            if (dimension == null) {
                String raw = mAttrs.getAttributeValue(null, attribute);
                dimension = ResourceUtil.parseDimension(raw);
            }
        }

        return dimension;
    }

    @Override
    public Integer getColor(String attribute) {
        Integer color = null;

        if (attribute != null) {

            // first read if this is a resource color
            Integer id = getResourceIdentifier(attribute);

            if (id != null) {

                try {
                    // use the Resources.getColor to handle color state lists
                    color = mResources.getColor(id);
                }
                catch (Resources.NotFoundException e) {
                    // ignore and continue
                }
            }

            if (color == null) {
                // attribute was not found as a resource, attempt to read as a raw attribute
                // and parse the raw value as a color

                String raw = mAttrs.getAttributeValue(null, attribute);
                if (raw != null) {
                    try {
                        // NumberFormatException from malformed hex is an IllegalArgumentException,
                        // so it is caught here as well, and the color stays null.
                        color = Color.parseColor(raw);
                    }
                    catch (IllegalArgumentException e) {
                        // parsing failed, value not a color
                    }
                }
            }

        }
        return color;
    }

    @Override
    public Float getFloat(String attribute) {
        Float value = null;

        if (attribute != null) {
            Integer id = getResourceIdentifier(attribute);
            if (id != null) {
                // With base and parent base both 1, "50%" and "50%p" both give 0.5. A resource
                // that is not a fraction throws NotFoundException and falls through to parsing the
                // raw value.
                try {
                    // assume that this is a fraction resource, base and parent values don't
                    // matter since the returned value is a multiplier anyway
                    value = mResources.getFraction(id, 1, 1);
                }
                catch (Resources.NotFoundException e) {
                    // ignore because this exception might be thrown if this is not a fraction
                }
            }

            if (value == null) {
                // attribute was not a fraction resource, parse the raw attribute value
                String raw = mAttrs.getAttributeValue(null, attribute);
                if (raw != null) {
                    try {
                        // Text with a unit, such as "10dp", fails to parse, and the result stays
                        // null.
                        value = Float.parseFloat(raw);
                    }
                    catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }
        return value;
    }

    @Override
    public float getFloat(String attribute, float defaultValue) {
        Float value = getFloat(attribute);
        // The default applies when the attribute is null, absent, or not parseable as a fraction
        // or a float.
        return value != null ? value.floatValue() : defaultValue;
    }

    /**
     * Attempts to read the resource reference identifier for the given
     * attribute by reading the specified attribute name in this set. Resource
     * names without a package are also resolved within this package if this
     * attribute set is marked as local.
     *
     * @param attribute
     *            the attribute name
     * @return the resource identifier, or <code>null</code> if the attribute is
     *         not a resource reference
     */
    private Integer getResourceIdentifier(String attribute) {

        Integer id = null;

        if (attribute != null) {
            // resolve the absolute resource reference
            id = mAttrs.getAttributeResourceValue(null, attribute, 0);

            // A zero identifier means the attribute holds no resource reference. Only local sets
            // then try the raw value as a resource name, and values made only of digits are left
            // to the raw parsers.
            if (id == 0 && mLocal) {
                // attempt to resolve a non-numeric value as a resource name within this package
                String valueString = mAttrs.getAttributeValue(null, attribute);
                if (valueString != null && !TextUtils.isDigitsOnly(valueString)) {

                    // No default type is passed, so the name must carry its own type, as in
                    // "dimen/margin". An unknown name yields 0, which is mapped to null below.
                    id = mResources.getIdentifier(valueString, null, mPackageName);
                }
            }

            // Zero is never a valid resource identifier, so callers only need to test for null.
            if (id == 0) {
                // resource not found
                id = null;
            }
        }

        return id;
    }
}
