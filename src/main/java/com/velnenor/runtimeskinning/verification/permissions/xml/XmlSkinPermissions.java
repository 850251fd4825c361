/*
 * Parses an overlay-resources XML document once, in the constructor, into tables that say which
 * target resource ids a skin may overlay, which ids it must overlay, with which configuration
 * qualifiers, and under which filter restrictions. It then answers queries against those tables.
 * The constructor reads the LAF version from the target package metadata. parse then walks the
 * root element and sends its overlay, require, include and filter-group children to their
 * handlers, and include re-enters parse for another XML document that fills the same tables. Group
 * names are resolved while parsing, so a filter-group must appear before any filters attribute
 * that names it. isOverlayAllowed checks the allowed table, then qualifiers, then restrictions,
 * and sends messages into the caller's collection through one shared log that is attached only for
 * the duration of that call.
 */
package com.velnenor.runtimeskinning.verification.permissions.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.runtimeskinning.verification.permissions.SkinPermissions;
import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifierFactory;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.restrict.ResourceRestriction;
import com.velnenor.runtimeskinning.verification.restrict.ResourceRestrictionFactory;
import com.velnenor.runtimeskinning.verification.restrict.ResourceRestrictions;
import com.velnenor.runtimeskinning.verification.restrict.RestrictionLog;
import com.velnenor.runtimeskinning.verification.util.SparseArrayKeySet;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Skin overlay permissions parsed from XML.
 */
class XmlSkinPermissions implements SkinPermissions {

    /**
     * Root element name; requireLaf is the only attribute it may carry.
     */
    private static final String TAG_OVERLAY_RESOURCES = "overlay-resources";
    private static final String ATTR_REQUIRE_LAF = "requireLaf";

    private static final String TAG_OVERLAY = "overlay";
    private static final String ATTR_ID = "id";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CONFIG = "config";
    private static final String ATTR_FILTERS = "filters";

    private static final String TAG_REQUIRE = "require";
    private static final String TAG_FILTER = "filter";
    private static final String ATTR_TYPE = "type";

    private static final String TAG_INCLUDE = "include";
    private static final String ATTR_FROM_VERSION_CODE = "fromVersionCode";
    private static final String ATTR_TO_VERSION_CODE = "toVersionCode";
    private static final String ATTR_FROM_LAF_VERSION = "fromLaf";
    private static final String ATTR_TO_LAF_VERSION = "toLaf";

    private static final String TAG_FILTER_GROUP = "filter-group";
    private static final String ATTR_GROUP = "group";

    /**
     * Attributes every filter element accepts; parseFilter adds the attributes of the chosen
     * restriction factory to these.
     */
    private static final Collection<String> ATTRS_FILTER = Arrays.asList(ATTR_TYPE, ATTR_FILTERS);

    private final Context mContext;
    private final ResourceQualifierFactory mQualifierFactory;
    private final PackageInfo mTargetPackage;
    private final Resources mTargetResources;
    private final boolean mLocal;
    /**
     * Taken from the target app's metadata; Integer.MIN_VALUE stands for "not defined", and both
     * the requireLaf check and the include range test rely on that value.
     */
    private final int mLAFVersion;

    /**
     * Target id to the qualifier sets that must be overlaid; only require elements fill it.
     */
    private final SparseArray<Set<ResourceQualifiers>> mRequired = new SparseArray<Set<ResourceQualifiers>>();
    /**
     * Built over mRequired and handed out by getRequiredOverlays instead of a copy.
     */
    private final SparseArrayKeySet mRequiredSet = new SparseArrayKeySet(mRequired);

    /**
     * Target id to allowed qualifiers. An id missing here makes the overlay forbidden, and an
     * empty set disables the qualifier check for that id, because isOverlayQualifiersAllowed
     * returns true when the set is empty.
     */
    private SparseArray<Set<ResourceQualifiers>> mAllowed = new SparseArray<Set<ResourceQualifiers>>();
    /**
     * Target id to the restrictions gathered from the filter children of overlay elements and from
     * their filters attribute.
     */
    private final SparseArray<ResourceRestrictions> mRestrictions = new SparseArray<ResourceRestrictions>();
    /**
     * Named groups from filter-group elements, keyed by the group attribute; defining the same
     * name a second time fails the parse.
     */
    private final Map<String, ResourceRestrictions> mRestrictionGroups = new HashMap<String, ResourceRestrictions>();

    /**
     * One log instance is shared by every check; it writes errors into a caller's collection only
     * while isOverlayAllowed has attached one.
     */
    private final RestrictionLogImpl mRestrictionLog = new RestrictionLogImpl();

    /**
     * Constructor.
     *
     * @param context application context
     * @param qualifierFactory the qualifier factory to use for qualifiers
     * @param overlayResources the XML parser to use as source
     * @param targetPackage the target package
     * @param targetResources the target resources
     * @param local toggle if included documents are read from the local resources
     */
    XmlSkinPermissions(Context context, ResourceQualifierFactory qualifierFactory,
                              XmlResourceParser overlayResources, PackageInfo targetPackage,
                              Resources targetResources, boolean local)
            throws XmlPullParserException, IOException, Resources.NotFoundException {
        // applicationInfo is dereferenced right below for metaData, so it is validated together
        // with the arguments.
        if (context == null || qualifierFactory == null || overlayResources == null
                || targetPackage == null || targetPackage.applicationInfo == null
                || targetResources == null) {
            throw new IllegalArgumentException("Parameters must not be null");
        }

        mContext = context;
        mQualifierFactory = qualifierFactory;
        mTargetPackage = targetPackage;
        mTargetResources = targetResources;
        mLocal = local;

        // metaData is null when the target declares no meta-data at all, so that case falls back
        // to the undefined marker.
        if (mTargetPackage.applicationInfo.metaData != null) {
            // NOTE: The LAF version used here is provided by the target app, not by the LAF app.
            mLAFVersion = mTargetPackage.applicationInfo.metaData.getInt(
                    "com.velnenor.runtimeskinning.LAF_VERSION", Integer.MIN_VALUE);
        } else {
            mLAFVersion = Integer.MIN_VALUE;
        }

        // The constructor owns the parser: it is closed even when parsing throws.
        try {
            // The attribute reader is built from the same parser, and every parse method below
            // receives it for type and filters lookups.
            final ResourceAttributes attrs = new XmlResourceAttributes(overlayResources,
                    mTargetResources, targetPackage.packageName, local);
            parse(overlayResources, attrs);
        } finally {
            overlayResources.close();
        }
    }

    /**
     * The checks run in order and stop at the first failure: is the id listed at all, do the
     * skin's qualifiers fit, do the restrictions pass.
     */
    @Override
    public boolean isOverlayAllowed(Resource targetRes, ResourceQualifiers qualifier,
                                    Resource skinRes, Resourceful skinResources,
                                    Collection<String> errors) {
        final int targetResId = targetRes.getId();
        final int skinResId = skinRes.getId();
        // Null means no overlay or require element named this id.
        final Set<ResourceQualifiers> allowed = mAllowed.get(targetResId, null);

        try {
            // Attaches the caller's collection, which may be null, so that restriction failures
            // are reported into it.
            mRestrictionLog.setErrorOutput(errors);

            if (allowed == null) {
                mRestrictionLog.error(String.format(
                        "ERROR: Overlay of 0x%08X (%s) is forbidden", targetResId,
                        mTargetResources.getResourceName(targetResId)));
                return false;
            }

            // A qualifier failure is written to logcat with Log.w and adds nothing to errors.
            if (!isOverlayQualifiersAllowed(allowed, skinRes, skinResources)) {
                return false;
            }

            // The skin resource itself is checked with included=false; only resources reached
            // through includes are checked with true.
            if (!isOverlayRestrictionsAllowed(targetRes, skinRes, skinResources, false)) {
                return false;
            }

            return true;
        } finally {
            // Detaches the collection so that log calls made outside this method never write into
            // a stale caller list.
            mRestrictionLog.setErrorOutput(null);
        }
    }

    @Override
    public Set<Integer> getRequiredOverlays() {
        return mRequiredSet;
    }

    /**
     * Returns null for an id that no require element named.
     */
    @Override
    public Set<ResourceQualifiers> getRequiredQualifiers(int id) {
        return mRequired.get(id);
    }

    /**
     * With no restrictions for the target, the answer is true. Otherwise the skin resource must
     * pass them, and then every resource it includes, for each of its qualifiers, is checked
     * recursively against the same target restrictions.
     */
    private boolean isOverlayRestrictionsAllowed(Resource targetRes, Resource skinRes,
                                                 Resourceful skinResources, boolean included) {
        final int targetResId = targetRes.getId();

        boolean allowed = true;
        final ResourceRestrictions restrictions = mRestrictions.get(targetResId);
        if (restrictions != null) {
            allowed = restrictions.isAllowed(mRestrictionLog, skinResources, skinRes, targetRes, included);
            if (allowed) {
                // Includes are listed per qualifier variant; a null array means that variant
                // includes nothing.
                for (ResourceQualifiers qualifier : skinRes.getQualifiers()) {
                    int[] queryIncluded = skinRes.getIncluded(qualifier);
                    if (queryIncluded == null) {
                        continue;
                    }
                    for (int includedId : queryIncluded) {
                        Resource includedRes = skinResources.getResource(includedId);
                        // An include that cannot be resolved in the skin fails the whole check and
                        // is reported to the caller.
                        if (includedRes == null) {
                            mRestrictionLog.error(String.format(
                                    "Could not resolve resource 0x%08X included by 0x%08X",
                                    includedId, skinRes.getId()));
                            allowed = false;
                            // Leaves only this qualifier's include list; allowed is never set back
                            // to true, so the result stays false.
                            break;
                        }
                        if (!isOverlayRestrictionsAllowed(targetRes, includedRes,
                                skinResources, true)) {
                            allowed = false;
                            break;
                        }
                    }
                }
            }
        }

        return allowed;
    }

    /**
     * An empty allowed set means no qualifier restriction. Otherwise a non-empty diff from
     * getQualifierDiff rejects the resource. Each variant's reference (0 means none) is then
     * followed and checked against the same allowed set, and a reference that cannot be resolved
     * fails.
     */
    private boolean isOverlayQualifiersAllowed(Set<ResourceQualifiers> allowedQualifiers,
                                               Resource overlayRes, Resourceful overlayResources) {
        if (!allowedQualifiers.isEmpty()) {
            final Set<ResourceQualifiers> overlayQualifiers = overlayRes.getQualifiers();
            if (!allowedQualifiers.isEmpty()) {
                final Set<ResourceQualifiers> diff = overlayRes.getQualifierDiff(allowedQualifiers);
                if (!diff.isEmpty()) {
                    Log.w("skin-core/skin-verification-lib", String.format(
                            "Allowed qualifiers=%s, overlay qualifiers=%s, diff=%s",
                            allowedQualifiers, overlayQualifiers, diff));
                    return false;
                }
            }
            for (ResourceQualifiers qualifier : overlayRes.getQualifiers()) {
                int refId = overlayRes.getReference(qualifier);
                if (refId != 0) {
                    Resource refRes = overlayResources.getResource(refId);
                    if (refRes != null) {
                        if (!isOverlayQualifiersAllowed(allowedQualifiers, refRes, overlayResources)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Serves both the top-level document and included ones, so included documents need the same
     * root element and obey the same rules.
     */
    private void parse(XmlResourceParser parser, ResourceAttributes attrs)
            throws XmlPullParserException, IOException, Resources.NotFoundException {
        final String rootName = XmlUtil.beginDocument(parser);
        if (!TAG_OVERLAY_RESOURCES.equals(rootName)) {
            Log.w("skin-core/skin-verification-lib", "Malformed overlay-resources document, expected "
                    + TAG_OVERLAY_RESOURCES + ", got " + rootName + " instead");
            throw new XmlPullParserException("No " + TAG_OVERLAY_RESOURCES + " tag, found " + rootName,
                    parser, null);
        }
        parseOverlayResources(parser, attrs);
    }

    private void parseOverlayResources(XmlResourceParser parser, ResourceAttributes attrs)
            throws XmlPullParserException, IOException {
        checkAllowedAttributes(parser, ATTR_REQUIRE_LAF);

        final boolean requireLAF = parser.getAttributeBooleanValue(null, ATTR_REQUIRE_LAF, false);
        // A document that declares requireLaf=true fails the whole parse when the target supplies
        // no LAF version.
        if (requireLAF && mLAFVersion == Integer.MIN_VALUE) {
            throw new XmlPullParserException(String.format("%s=true, requires that %s is "
                    + "defined on %s", ATTR_REQUIRE_LAF, "com.velnenor.runtimeskinning.LAF_VERSION",
                    mTargetPackage.packageName), parser, null);
        }

        // The root's depth bounds the child loop and serves as the base for the direct-child
        // check.
        final int outerDepth = parser.getDepth();

        while (XmlUtil.nextInnerElement(parser, outerDepth)) {
            // Rejects anything deeper than an immediate child of the root.
            checkDirectChild(parser, outerDepth);

            final String tagName = parser.getName();
            if (TAG_OVERLAY.equals(tagName)) {
                parseOverlay(parser, attrs);

            } else if (TAG_REQUIRE.equals(tagName)) {
                parseRequire(parser);

            } else if (TAG_INCLUDE.equals(tagName)) {
                parseInclude(parser);

            } else if (TAG_FILTER_GROUP.equals(tagName)) {
                parseFilterGroup(parser, attrs);

            } else {
                throw new XmlPullParserException("Unknown element, " + tagName, parser, null);
            }
        }
    }

    /**
     * Resolves the id, requires the target to know its resource type, merges the config qualifiers
     * into mAllowed, attaches the named groups, and then reads nested filter children.
     */
    private void parseOverlay(XmlResourceParser parser, ResourceAttributes attrs)
            throws XmlPullParserException, IOException {
        checkAllowedAttributes(parser, ATTR_ID, ATTR_NAME, ATTR_FILTERS, ATTR_CONFIG);

        final int id = getResId(parser);
        final String label = mTargetResources.getResourceTypeName(id);
        if (label == null) {
            throw new XmlPullParserException(String.format("Unknown resource type for 0x%08X (%s)", id,
                    mTargetResources.getResourceName(id)), parser, null);
        }

        // Qualifiers are merged with those of earlier overlay or require elements for the same id.
        // An overlay with no config adds an empty set, and that set stays empty only while no
        // later entry for the id adds qualifiers.
        add(mAllowed, id, getQualifiers(parser));

        // Groups named here must already have been defined by an earlier filter-group.
        parseOverlayFilters(parser, id, attrs);

        parseFilters(parser, attrs, id, label);
    }

    /**
     * Only filter children are allowed; each one becomes a restriction on the id, and a filter
     * that yields null stops the parse in addRestriction.
     */
    private void parseFilters(XmlResourceParser parser, ResourceAttributes attrs, int id, String label)
            throws XmlPullParserException, IOException {
        final int outerDepth = parser.getDepth();
        while (XmlUtil.nextInnerElement(parser, outerDepth)) {
            checkDirectChild(parser, outerDepth);

            final String tagName = parser.getName();

            if (TAG_FILTER.equals(tagName)) {
                addRestriction(parser, id, parseFilter(parser, attrs));

            } else {
                throw new XmlPullParserException("Unknown element, " + tagName, parser, null);
            }
        }
    }

    /**
     * The type attribute selects the factory. The allowed attributes are type, filters and the
     * factory's own attributes, and the factory builds the restriction from this element's
     * qualifiers. Its not-found and illegal-argument failures are rethrown as parse errors. An
     * empty type returns null, which every caller treats as an error.
     */
    private ResourceRestriction parseFilter(XmlResourceParser parser, ResourceAttributes attrs)
            throws IOException, XmlPullParserException {
        ResourceRestriction res = null;
        final String type = attrs.getString(ATTR_TYPE);
        if (!TextUtils.isEmpty(type)) {
            final ResourceRestrictionFactory factory = ResourceRestrictionFactory.getInstance(type);
            final ArrayList<String> allowed = new ArrayList<String>(ATTRS_FILTER);
            allowed.addAll(factory.getRestrictionAttributes());
            checkAllowedAttributes(parser, allowed);
            try {
                res = factory.newRestriction(mContext, attrs, getQualifiers(parser), type);
            } catch (Resources.NotFoundException e) {
                final String msg = String.format("Could not parse %s, %s=\"%s\"", TAG_FILTER,
                        ATTR_TYPE, type);
                Log.w("skin-core/skin-verification-lib", msg, e);
                throw new XmlPullParserException(msg, parser, e);
            } catch (IllegalArgumentException e) {
                throw new XmlPullParserException(e.getMessage(), parser, e);
            }
        }

        if (res != null) {
            // Groups named by this filter's filters attribute are attached first, and nested
            // filter children follow as sub-restrictions, to any depth.
            parseRestrictionFilters(parser, res, attrs);

            final int outerDepth = parser.getDepth();
            while (XmlUtil.nextInnerElement(parser, outerDepth)) {
                checkDirectChild(parser, outerDepth);

                final String tagName = parser.getName();

                if (TAG_FILTER.equals(tagName)) {
                    final ResourceRestriction nested = parseFilter(parser, attrs);
                    if (nested == null) {
                        throw new XmlPullParserException(String.format(
                                "Could not parse nested %s", TAG_FILTER), parser, null);
                    }
                    res.addFilterRestriction(nested);
                } else {
                    throw new XmlPullParserException("Unknown element, " + tagName, parser, null);
                }
            }
        }

        return res;
    }

    /**
     * A null restriction fails the parse. Otherwise the id's restriction list is created on first
     * use, and a whole group from parseOverlayFilters is added as a single entry.
     */
    private void addRestriction(XmlResourceParser parser, final int id, ResourceRestriction restriction)
            throws XmlPullParserException {
        if (restriction == null) {
            Log.w("skin-core/skin-verification-lib", String.format("Restriction on 0x%08X (%s) could not be parsed", id,
                    mTargetResources.getResourceName(id)));
            throw new XmlPullParserException(String.format("Could not create restriction for 0x%08X (%s)",
                    id, mTargetResources.getResourceName(id)), parser, null);
        }

        ResourceRestrictions restrictions = mRestrictions.get(id);
        if (restrictions == null) {
            restrictions = new ResourceRestrictions();
            mRestrictions.put(id, restrictions);
        }
        restrictions.add(restriction);
    }

    /**
     * The required set is stored as is in mRequired, while mAllowed gets a copy; add keeps the
     * first set by reference, so a later merge into mAllowed would otherwise also change the
     * required qualifiers.
     */
    private void parseRequire(XmlResourceParser parser) throws XmlPullParserException, IOException {
        checkAllowedAttributes(parser, ATTR_ID, ATTR_NAME);

        final int id = getResId(parser);
        final Set<ResourceQualifiers> required = getQualifiers(parser);
        add(mRequired, id, required);
        add(mAllowed, id, new HashSet<ResourceQualifiers>(required));
    }

    /**
     * The included XML is read from this app's resources when local is set, and from the target's
     * resources otherwise.
     */
    private void parseInclude(XmlResourceParser parser) throws XmlPullParserException, IOException {
        final Resources res = mLocal ? mContext.getResources() : mTargetResources;
        checkAllowedAttributes(parser, ATTR_ID, ATTR_NAME, ATTR_FROM_VERSION_CODE,
                ATTR_TO_VERSION_CODE, ATTR_FROM_LAF_VERSION, ATTR_TO_LAF_VERSION);

        final int id = getResId(parser);
        final int fromVersion = parser.getAttributeIntValue(null, ATTR_FROM_VERSION_CODE, -1);
        final int toVersion = parser.getAttributeIntValue(null, ATTR_TO_VERSION_CODE, -1);
        final int fromLAF = parser.getAttributeIntValue(null, ATTR_FROM_LAF_VERSION, -1);
        final int toLAF = parser.getAttributeIntValue(null, ATTR_TO_LAF_VERSION, -1);

        // Bounds are inclusive, and -1 leaves a side open. Example: fromVersionCode=10 with no
        // toVersionCode includes the document for versionCode 12 and skips it for 9.
        final boolean versionMatch = (fromVersion == -1 || fromVersion <= mTargetPackage.versionCode)
                && (toVersion == -1 || toVersion >= mTargetPackage.versionCode);
        // With no LAF version (Integer.MIN_VALUE), any fromLaf other than -1 fails the match,
        // while a toLaf alone still passes; fromLaf=3 on such a target skips the document.
        final boolean lafMatch = (fromLAF == -1 || fromLAF <= mLAFVersion)
                && (toLAF == -1 || toLAF >= mLAFVersion);

        if (versionMatch && lafMatch) {
            // The included document fills the same tables, reading its attributes through its own
            // reader, and is closed in the finally block.
            final XmlResourceParser includeXml = res.getXml(id);
            if (includeXml == null) {
                throw new XmlPullParserException("Could not read included XML document, 0x"
                        + Integer.toHexString(id));
            }
            try {
                final ResourceAttributes attrs = new XmlResourceAttributes(includeXml,
                        mTargetResources, mTargetPackage.packageName, mLocal);
                parse(includeXml, attrs);
            } finally {
                includeXml.close();
            }
        }
        // Runs whether or not the document was included; the include element must have no
        // children.
        if (!XmlUtil.skipEmptyTag(parser)) {
            throw new XmlPullParserException("Cannot nest elements inside an include element", parser,
                    null);
        }
    }

    /**
     * Group names must be present and unique. The group is registered before its children are
     * parsed, and each child must be a filter that parses to a restriction.
     */
    private void parseFilterGroup(XmlResourceParser parser, ResourceAttributes attrs)
            throws XmlPullParserException, IOException {
        checkAllowedAttributes(parser, ATTR_GROUP);
        final int outerDepth = parser.getDepth();
        final String group = parser.getAttributeValue(null, ATTR_GROUP);
        if (TextUtils.isEmpty(group)) {
            throw new XmlPullParserException("Invalid filters", parser, null);
        }
        ResourceRestrictions restrictions = mRestrictionGroups.get(group);
        if (restrictions != null) {
            throw new XmlPullParserException(String.format("%s, %s=\"%s\" is redefined",
                    TAG_FILTER_GROUP, ATTR_GROUP, group), parser, null);
        }
        restrictions = new ResourceRestrictions();
        mRestrictionGroups.put(group, restrictions);

        while (XmlUtil.nextInnerElement(parser, outerDepth)) {
            checkDirectChild(parser, outerDepth);

            final String tagName = parser.getName();

            if (TAG_FILTER.equals(tagName)) {
                final ResourceRestriction res = parseFilter(parser, attrs);
                if (res == null) {
                    throw new XmlPullParserException(String.format(
                            "Could not parse filter in %s, %s=\"%s\"", TAG_FILTER_GROUP,
                            ATTR_GROUP, group), parser, null);
                }
                restrictions.add(res);
            } else {
                throw new XmlPullParserException("Unexpected tag, " + tagName + ","
                        + ATTR_FILTERS + "=" + group, parser, null);
            }
        }
    }

    /**
     * The filters attribute is a comma-separated list whose entries are trimmed, so "a, b" looks
     * up groups "a" and "b"; each group must already exist and is added to the id as one
     * restriction.
     */
    private void parseOverlayFilters(XmlResourceParser parser, int id, ResourceAttributes attrs)
            throws XmlPullParserException, IOException {
        final String classAttr = attrs.getString(ATTR_FILTERS);
        if (classAttr != null) {
            for (String s : TextUtils.split(classAttr, ",")) {
                s = s.trim();
                final ResourceRestrictions restrictions = mRestrictionGroups.get(s);
                if (restrictions == null) {
                    throw new XmlPullParserException(String.format("Invalid %s, did not find a "
                            + "%s matching %s=\"%s\"", ATTR_FILTERS, TAG_FILTER_GROUP,
                            ATTR_FILTERS, s), parser, null);
                }
                addRestriction(parser, id, restrictions);
            }
        }
    }

    /**
     * Works like parseOverlayFilters, but attaches each named group to a single restriction
     * instead of to the resource id.
     */
    private void parseRestrictionFilters(XmlResourceParser parser, ResourceRestriction restriction,
                                         ResourceAttributes attrs)
            throws XmlPullParserException, IOException {
        final String classAttr = attrs.getString(ATTR_FILTERS);
        if (classAttr != null) {
            for (String s : TextUtils.split(classAttr, ",")) {
                s = s.trim();
                final ResourceRestrictions filter = mRestrictionGroups.get(s);
                if (filter == null) {
                    throw new XmlPullParserException(String.format("Invalid %s, did not find a "
                            + "%s matching %s=\"%s\"", ATTR_FILTERS, TAG_FILTER_GROUP,
                            ATTR_FILTERS, s), parser, null);
                }
                restriction.addFilterRestriction(filter);
            }
        }
    }

    /**
     * The config attribute splits on commas without trimming, so each entry reaches the factory
     * exactly as written. "any" maps to the factory's any qualifier, an unknown entry fails the
     * parse, and an absent or empty config yields an empty set.
     */
    private Set<ResourceQualifiers> getQualifiers(XmlResourceParser parser)
            throws XmlPullParserException {
        final HashSet<ResourceQualifiers> qualifiers = new HashSet<ResourceQualifiers>();
        // get all declared configurations
        final String config = parser.getAttributeValue(null, ATTR_CONFIG);
        if (!TextUtils.isEmpty(config)) {
            final String[] configs = config.split(",");
            for (String qualifier : configs) {
                if (TextUtils.equals("any", qualifier)) {
                    qualifiers.add(mQualifierFactory.getAny());
                } else {
                    final ResourceQualifiers q = mQualifierFactory.get(qualifier);
                    if (q == null) {
                        throw new XmlPullParserException("Invalid config, \"" + config + "\"",
                                parser, null);
                    }
                    qualifiers.add(q);
                }
            }
        }
        return qualifiers;
    }

    /**
     * A resource reference in id takes precedence. Otherwise name is resolved in the target
     * package with no default type, so the name must carry its own type, as in "type/entry". Zero
     * from both fails.
     */
    private int getResId(XmlResourceParser parser) throws XmlPullParserException {
        int id = parser.getAttributeResourceValue(null, ATTR_ID, 0);
        if (id == 0) {
            final String name = parser.getAttributeValue(null, ATTR_NAME);
            if (name != null) {
                id = mTargetResources.getIdentifier(name, null, mTargetPackage.packageName);
            }
        }
        if (id == 0) {
            throw new XmlPullParserException("Invalid resource id, id="
                    + parser.getAttributeValue(null, ATTR_ID) + "; name="
                    + parser.getAttributeValue(null, ATTR_NAME), parser, null);
        }
        return id;
    }

    private void checkAllowedAttributes(XmlResourceParser parser, String... allowedAttrs)
            throws XmlPullParserException {
        checkAllowedAttributes(parser, Arrays.asList(allowedAttrs));
    }

    /**
     * Every attribute on the current element must appear in the list; the first one that does not
     * fails the parse.
     */
    private void checkAllowedAttributes(XmlResourceParser parser, Iterable<String> allowedAttrs)
            throws XmlPullParserException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }

        final int count = parser.getAttributeCount();
        attr:
        for (int i = 0; i < count; i++) {
            final String attrName = parser.getAttributeName(i);
            for (String allowed : allowedAttrs) {
                if (TextUtils.equals(attrName, allowed)) {
                    continue attr;
                }
            }
            throw new XmlPullParserException(String.format("%s is not an allowed attribute", attrName),
                    parser, null);
        }
    }

    /**
     * Makes sure the element just reached is exactly one level below the element being read.
     */
    private void checkDirectChild(XmlResourceParser parser, int outerDepth)
            throws XmlPullParserException {
        if (parser.getDepth() != outerDepth + 1) {
            throw new XmlPullParserException(String.format("Invalid parser depth reading %s, depth=%d "
                    + "- expected %d", parser.getName(), parser.getDepth(), outerDepth + 1), parser, null);
        }
    }

    /**
     * The first set given for an id is stored by reference, and later sets are merged into it, so
     * callers must pass a set they do not share.
     */
    private void add(SparseArray<Set<ResourceQualifiers>> array, int id,
                     Set<ResourceQualifiers> qualifiers) {
        final Set<ResourceQualifiers> set = array.get(id);
        if (set == null) {
            array.put(id, qualifiers);
        } else {
            set.addAll(qualifiers);
        }
    }

    /**
     * Debug output always goes to logcat. Errors go only to the attached collection and are
     * dropped while none is attached.
     */
    private static class RestrictionLogImpl implements RestrictionLog {
        private Collection<String> mErrors;

        void setErrorOutput(Collection<String> errors) {
            mErrors = errors;
        }

        @Override
        public void debug(String s) {
            Log.d("skin-core/skin-verification-lib", s);
        }

        @Override
        public void error(String s) {
            if (mErrors != null) {
                mErrors.add(s);
            }
        }

        /**
         * The stack trace is added as a separate entry after the message.
         */
        @Override
        public void error(String s, Throwable t) {
            if (mErrors != null) {
                mErrors.add(s);
                if (t != null) {
                    final StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    mErrors.add(sw.toString());
                }
            }
        }
    }
}
