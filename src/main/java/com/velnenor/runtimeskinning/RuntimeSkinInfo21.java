package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains information about one asset of a runtime skin.
 * <p>
 * A runtime skin describes its assets in a
 * {@code <runtime-skin> <asset .../> </runtime-skin>} XML section, either in a
 * resource referenced from its meta-data or in its manifest. Each asset names
 * a path within the skin and the target package it applies to, and may carry
 * version filters limiting which versions of the target it applies to.
 */
class RuntimeSkinInfo21 implements RuntimeSkinInfo {

    private static final String TAG_ASSET = "asset";

    private static final String TAG_LAF_VERSION_FILTER = "laf-version-filter";

    private static final String TAG_MANIFEST = "manifest";

    private static final String TAG_RUNTIME_SKIN = "runtime-skin";

    private static final String TAG_VERSION_FILTER = "version-filter";

    private static final String ATTR_FROM = "from";

    private static final String ATTR_PATH = "path";

    private static final String ATTR_TARGET = "target";

    private static final String ATTR_TO = "to";

    private static final String ATTR_VERSION = "version";

    /**
     * The version attribute must equal this string exactly. Any other non-null value, such as
     * "1.0", is treated as success with no assets parsed.
     */
    private static final String VERSION_1 = "1";

    public final String assetPath;

    /**
     * After a successful parse this always holds at least one LafVersionCodeFilter, either a
     * parsed one or BLOCKER.
     */
    private final ArrayList<Filter> mFilters = new ArrayList<Filter>(2);

    public String scanPath;

    public final String targetPackageName;

    RuntimeSkinInfo21(String targetPackageName, String assetPath) {
        // isValid calls equals on the target name, so a null target is rejected here.
        if (targetPackageName == null) {
            throw new IllegalArgumentException();
        }
        this.targetPackageName = targetPackageName;
        this.assetPath = assetPath;
    }

    /**
     * Decides whether this asset applies to pkg. The package name must match first. After that,
     * FILTER_VALID from any filter outweighs every FILTER_INVALID. FILTER_BLOCK, or any unknown
     * code, returns false at once, whatever the other filters say. Example: version filters 10..20
     * and 20..30 against versionCode 25 give INVALID then VALID, so the asset is valid.
     */
    @Override
    public boolean isValid(PackageInfo pkg) {
        boolean result = targetPackageName.equals(pkg.packageName);
        // With no filters, only the package name decides.
        if (result && !mFilters.isEmpty()) {
            boolean foundValid = false;
            for (final Filter filter : mFilters) {
                switch (filter.getValidity(pkg)) {
                case Filter.FILTER_VALID:
                    foundValid = true;
                    continue;
                case Filter.FILTER_INVALID:
                    result = false;
                    continue;
                case Filter.FILTER_IGNORE:
                    continue;
                default:
                    return false;
                }
            }
            // If any filter was valid...
            result |= foundValid;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("{")
                .append("target=").append(targetPackageName)
                .append(", path=").append(assetPath)
                .append(", scanPath=").append(scanPath);
        if (mFilters != null) {
            b.append(", mFilters=").append(mFilters);
        }
        return b.append('}').toString();
    }

    /**
     * Retrieves skin information from skin {@code skinPkg}.
     * <p>
     * The skin information is obtained from the XML resource referenced by the
     * meta-data element {@code com.velnenor.runtimeskinning.SKIN_DEFINITION}
     * in the manifest of {@code skinPkg}. If there is no such reference, the
     * {@code <runtime-skin>} element of the skin's manifest is used instead.
     *
     * @param context an instance of {@link Context}.
     * @param skinPkg a {@link PackageInfo} object for which skin information is to
     *        be obtained.
     * @return a {@link Map} instance containing skin information, or null if
     *         error. The map is keyed by the asset path each
     *         {@link RuntimeSkinInfo} refers to.
     */
    static Map<String, RuntimeSkinInfo> parseRuntimeSkinInfo(Context context,
            PackageInfo skinPkg) {
        // A skin without applicationInfo cannot be read, so it fails the same way as a null
        // argument.
        if (context == null || skinPkg == null || skinPkg.applicationInfo == null) {
            throw new NullPointerException();
        }
        try {
            Map<String, RuntimeSkinInfo> infoItems = null;
            String[] error = new String[1];

            // meta-data is preferred over the manifest
            Resources res = context.getPackageManager().getResourcesForApplication(
                    skinPkg.applicationInfo);
            // getInt returns the default 0 when the value is not an int. A non-integer or zero
            // reference therefore falls through to the manifest instead of failing.
            if (skinPkg.applicationInfo.metaData != null &&
                    skinPkg.applicationInfo.metaData.containsKey(
                            "com.velnenor.runtimeskinning.SKIN_DEFINITION")) {
                int resId = skinPkg.applicationInfo.metaData.getInt(
                        "com.velnenor.runtimeskinning.SKIN_DEFINITION", 0);
                if (resId != 0) {
                    // Once a non-zero reference exists, a parse failure returns null. The manifest
                    // is not tried as a second source.
                    infoItems = new HashMap<String, RuntimeSkinInfo>();
                    if (parseRuntimeSkinInfo(infoItems, resId, res, error)) {
                        return infoItems;
                    }
                    Log.w("com.velnenor.runtimeskinning", "Could not parse skin information from meta-data (error:" + error[0] + ")");
                    return null;
                }
            }

            // fall back to <runtime-skin> in the manifest of the skin's apk file
            AssetManager assets = new AssetManager();
            try {
                assets.setConfiguration(0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        Build.VERSION.SDK_INT);
                int cookie = assets.addAssetPath(skinPkg.applicationInfo.publicSourceDir);
                // A cookie of 0 means the APK at publicSourceDir could not be added, so there is
                // nothing to read.
                if (cookie == 0) {
                    Log.w("com.velnenor.runtimeskinning", "Could not obtain skin assets");
                    return null;
                }

                XmlResourceParser parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
                try {
                    // The parse below requires the parser to sit on <runtime-skin>, so the root
                    // must be <manifest> and that element is located first.
                    XmlUtil.beginDocument(parser, TAG_MANIFEST);
                    XmlUtil.beginElement(parser, TAG_RUNTIME_SKIN);

                    infoItems = new HashMap<String, RuntimeSkinInfo>();
                    if (parseRuntimeSkinInfo(infoItems, parser, error)) {
                        return infoItems;
                    }
                    Log.w("com.velnenor.runtimeskinning", "Could not parse skin information from manifest (error:" + error[0] + ")");
                    return null;
                } finally {
                    // Closed before the AssetManager in the outer finally, because this parser
                    // reads from it.
                    parser.close();
                }
            }
            finally {
                assets.close();
            }
        } catch (Resources.NotFoundException e) {
            // Every failure is logged and mapped to null, so callers see one outcome for a missing
            // package, a missing resource or malformed XML.
            Log.w("com.velnenor.runtimeskinning", "Error parsing skin information", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("com.velnenor.runtimeskinning", "Error parsing skin information", e);
        } catch (IOException e) {
            Log.w("com.velnenor.runtimeskinning", "Error parsing skin information", e);
        } catch (XmlPullParserException e) {
            Log.w("com.velnenor.runtimeskinning", "Error parsing skin information", e);
        }
        return null;
    }

    /**
     * Parses XML resource resId, whose root must be <runtime-skin>. A resId of 0 counts as success
     * with nothing added. A missing resource sets outError[0] and returns false.
     */
    private static boolean parseRuntimeSkinInfo(Map<String, RuntimeSkinInfo> skinInfo, int resId, Resources res, String[] outError) throws IOException, XmlPullParserException {
        boolean found = false;
        if (resId != 0) {
            try {
                XmlResourceParser parser = res.getXml(resId);
                try {
                    XmlUtil.beginDocument(parser, TAG_RUNTIME_SKIN);
                    found = parseRuntimeSkinInfo(skinInfo, parser, outError);
                } finally {
                    parser.close();
                }
            } catch (Resources.NotFoundException e) {
                outError[0] = "Unable to parse com.velnenor.runtimeskinning.SKIN_DEFINITION";
            }
        }
        else {
            found = true;
        }
        return found;
    }

    /**
     * Parses skin information, to {@code skinInfo} from {@code parser}, which
     * {@link XmlPullParser#getName() tag} must be {@link #TAG_RUNTIME_SKIN}.
     * <p>
     * {@link #parseRuntimeSkinInfo(Map, int, Resources, String[])} takes
     * <code>res.getXml(resId)</code> and passes the resulting {@code parser}
     * to this function.
     *
     * @param skinInfo {@link Map} instance receiving assets information from the
     *        skin, keyed by the asset path each {@link RuntimeSkinInfo} refers to
     * @param parser {@link XmlPullParser} instance used for parsing skin
     *        information; required to be on {@link #TAG_RUNTIME_SKIN}
     * @param outError must be non-null and non-empty; on error, index 0
     *        receives a description of the error
     * @return true if successful or if the version is unsupported, false if
     *         error, with additional error information in outError[0].
     * @throws XmlPullParserException if a parser error occurs.
     * @throws IOException if an IO-related error occurs.
     */
    private static boolean parseRuntimeSkinInfo(Map<String, RuntimeSkinInfo> skinInfo, XmlPullParser parser, String[] outError) throws IOException, XmlPullParserException {
        boolean found = false;
        if (skinInfo == null || parser == null || outError == null || outError.length == 0) {
            throw new IllegalArgumentException();
        }
        // A missing version is the only version error. Any unsupported value logs and returns
        // true, leaving skinInfo untouched.
        final String version = parser.getAttributeValue(null, ATTR_VERSION);
        if (version == null) {
            outError[0] = "Missing " + ATTR_VERSION + " attribute on <" + TAG_RUNTIME_SKIN + ">";
        }
        else if (VERSION_1.equals(version)) {
            // Direct children of <runtime-skin> sit one level deeper. The loop stops at the
            // END_TAG that closes <runtime-skin>, whose depth is one less.
            int outerDepth = parser.getDepth() + 1;
            int type;

            HashSet<String> assets = new HashSet<String>();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG || parser.getDepth() >= outerDepth)) {
                // next() reports only START_TAG, TEXT, END_TAG and END_DOCUMENT, so what remains
                // here is a start tag with a non-null name.
                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                    continue;
                }

                // Only <asset> directly under <runtime-skin> counts. Any other element is skipped
                // together with its whole subtree.
                if (parser.getName().equals(TAG_ASSET) && parser.getDepth() == outerDepth) {
                    String path = parser.getAttributeValue(null, ATTR_PATH);
                    String target = parser.getAttributeValue(null, ATTR_TARGET);
                    // Both attributes must be present and non-empty. The first bad asset fails the
                    // whole skin.
                    if (TextUtils.isEmpty(path) || TextUtils.isEmpty(target)) {
                        outError[0] = "<" + TAG_ASSET + "> does not specify " + ATTR_PATH + " or "
                                + ATTR_TARGET;
                        return false;
                    }

                    // A repeated path fails the parse instead of letting the later asset replace
                    // the earlier one.
                    if (!assets.add(path)) {
                        outError[0] = "Two or more <" + TAG_ASSET
                                + "> elements reference the same " + ATTR_PATH + ", " + path;
                        return false;
                    }

                    // The entry is stored before its filters are parsed, so a filter error leaves
                    // skinInfo partly filled. The public caller then returns null.
                    RuntimeSkinInfo21 arsi = new RuntimeSkinInfo21(target, path);
                    // put also rejects a path that was already in skinInfo before this call.
                    if (skinInfo.put(arsi.assetPath, arsi) != null) {
                        outError[0] = "duplicated <asset>, path=" + path;
                        return false;
                    }
                    // Consumes the asset's children up to its END_TAG, so the loop resumes after
                    // this asset.
                    if (!parseVersionFilters(arsi, parser, outError)) {
                        return false;
                    }
                }
                else {
                    XmlUtil.skipCurrentTag(parser);
                }
            }
            // Checks the whole map, not only the entries added by this call.
            if (skinInfo.isEmpty()) {
                outError[0] = '<' + TAG_RUNTIME_SKIN + "> must contain one or more valid <"
                        + TAG_ASSET + "> elements";
                return found;
            }
            else {
                found = true;
            }
        }
        else {
            // Returns true with nothing added, so the public caller yields an empty map rather
            // than null.
            found = true;
            Log.i("com.velnenor.runtimeskinning", "Unsupported version code, " + version + "; expected "
                    + VERSION_1);
        }
        return found;
    }

    /**
     * Parses a {@link Integer} decimal attribute from {@code parser}.
     *
     * @param parser the {@link XmlPullParser} instance to read from.
     * @param name the {@link XmlPullParser}-local name of an {@link Integer}
     *        attribute.
     * @return An {@link Integer} object, or null if the attribute doesn't
     *         exist.
     * @throws NumberFormatException if the attribute value cannot be parsed as
     *         an {@link Integer}.
     */
    private static Integer parseInteger(final XmlPullParser parser, final String name)
            throws NumberFormatException {
        Integer result = null;
        final String value = parser.getAttributeValue(null, name);
        if (value != null) {
            // Decimal only. A value such as "0x10", or an empty one, throws NumberFormatException,
            // which the filter parsers report through outError.
            result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * Parses {@code <version-filter/>} condition.
     * <p>
     * {@code parser} is expected to be referencing {@code <version-filter/>}
     * element, on entry. Either {@link #ATTR_TO} or {@link #ATTR_FROM}, or both
     * must be specified for the condition to be properly parsed.
     *
     * @param owner an instance of {@link RuntimeSkinInfo21} to which the parsed
     *        version filter description should be added.
     * @param parser an instance of {@link XmlPullParser}.
     * @param outError an array of {@link String} which should, in case of error,
     *        contain information about the error.
     * @return {@code true} if the {@code <version-filter/>} could be parsed,
     *         {@code false} otherwise
     * @throws IOException if the underlying stream produced an error from
     *         reading the file.
     * @throws XmlPullParserException if {@code parser} encountered an error when reading
     *         the element
     */
    private static boolean parseVersionFilter(final RuntimeSkinInfo21 owner, final XmlPullParser parser, final String[] outError) throws IOException, XmlPullParserException {
        // Only attributes are read. The parser stays on the start tag, and the caller passes over
        // the end tag and skips any children. A single bound gives an open range: from="5" alone
        // matches 5 and above.
        boolean added = false;
        try {
            final Integer from = parseInteger(parser, ATTR_FROM);
            final Integer to = parseInteger(parser, ATTR_TO);
            if ((to == null) && (from == null)) {
                outError[0] = "<" + TAG_VERSION_FILTER + "> requires " + ATTR_TO + " or " + ATTR_FROM;
            }
            else {
                owner.mFilters.add(new VersionCodeFilter(from, to));
                added = true;
            }
        }
        catch (final NumberFormatException e) {
            outError[0] = "Invalid " + ATTR_FROM + " or " + ATTR_TO + " in <" + TAG_VERSION_FILTER
                    + ">";
        }
        return added;
    }

    /**
     * Same rules as parseVersionFilter, for <laf-version-filter>. The range is checked later
     * against the target's LAF_VERSION meta-data.
     */
    private static boolean parseLafVersionFilter(final RuntimeSkinInfo21 owner, final XmlPullParser parser, final String[] outError) throws IOException, XmlPullParserException {
        boolean added = false;
        try {
            final Integer from = parseInteger(parser, ATTR_FROM);
            final Integer to = parseInteger(parser, ATTR_TO);
            if ((to == null) && (from == null)) {
                outError[0] = "<" + TAG_LAF_VERSION_FILTER + "> requires " + ATTR_TO + " or "
                        + ATTR_FROM;
            }
            else {
                owner.mFilters.add(new LafVersionCodeFilter(from, to));
                added = true;
            }
        }
        catch (final NumberFormatException e) {
            outError[0] = "Invalid " + ATTR_FROM + " or " + ATTR_TO + " in <" + TAG_LAF_VERSION_FILTER
                    + ">";
        }
        return added;
    }

    /**
     * Parses the version filter conditions of an asset.
     * <p>
     * {@code parser} is expected to be referencing an {@code <asset/>}
     * element, on entry. Its {@code <version-filter/>} and
     * {@code <laf-version-filter/>} children must have at least
     * {@link #ATTR_TO} or {@link #ATTR_FROM} attribute set for
     * the condition to successfully be added. If no
     * {@code <laf-version-filter/>} is given, a blocking filter is added.
     *
     * @param owner an instance of {@link RuntimeSkinInfo21} to which the parsed
     *        filters should be added.
     * @param parser an instance of {@link XmlPullParser}.
     * @param outError an array of {@link String} which should, in case of error,
     *        contain information about the error.
     * @return {@code true} if the filters could be parsed,
     *         {@code false} otherwise
     * @throws IOException if the underlying stream produced an error from
     *         reading the file.
     * @throws XmlPullParserException if {@code parser} encountered an error when reading
     *         the document.
     */
    private static boolean parseVersionFilters(final RuntimeSkinInfo21 owner,
            final XmlPullParser parser,
            final String[] outError)
            throws IOException, XmlPullParserException {
        boolean found = false;
        // Children of <asset> sit one level deeper. A self-closing <asset/> ends the loop on its
        // first event and gets only BLOCKER.
        final int outerDepth = parser.getDepth() + 1;
        boolean lafFilter = false;
        while (true) {
            final int type = parser.next();
            if ((type == XmlPullParser.END_DOCUMENT) ||
                    ((type == XmlPullParser.END_TAG) && (parser.getDepth() < outerDepth))) {
                break;
            }
            if ((type == XmlPullParser.END_TAG) || (type == XmlPullParser.TEXT)) {
                continue;
            }
            final String tagName = parser.getName();
            // Elements nested inside a filter are skipped. Unknown elements directly under <asset>
            // are passed over without error.
            if (parser.getDepth() != outerDepth) {
                XmlUtil.skipCurrentTag(parser);
                continue;
            }
            if(tagName.equals(TAG_VERSION_FILTER)) {
                if (parseVersionFilter(owner, parser, outError) == false) {
                    // found is still false here, and the reason is in outError[0].
                    return found;
                }
            }
            else if(tagName.equals(TAG_LAF_VERSION_FILTER)) {
                if(parseLafVersionFilter(owner, parser, outError)) {
                    lafFilter = true;
                }
                else {
                    return found;
                }
            }
        }
        // Without an explicit laf range, the asset is blocked on any target that declares a
        // parsable LAF_VERSION.
        if (lafFilter == false) {
            owner.mFilters.add(LafVersionCodeFilter.BLOCKER);
        }
        found = true;
        return found;
    }

    /**
     * Base of the per-asset conditions. getValidity returns one of the codes below. isValid lets
     * VALID outweigh INVALID and stops at BLOCK or any other code.
     */
    private abstract static class Filter {
        static final int FILTER_BLOCK = 2;

        static final int FILTER_IGNORE = -1;

        static final int FILTER_INVALID = 1;

        static final int FILTER_VALID = 0;

        final Integer mRangeEnd;

        final Integer mRangeStart;

        Filter(final Integer rangeStart, final Integer rangeEnd) {
            this.mRangeStart = rangeStart;
            this.mRangeEnd = rangeEnd;
        }

        abstract int getValidity(final PackageInfo pkg);

        @Override
        public String toString() {
            return "{" + getClass().getSimpleName()
                    + ";start=" + this.mRangeStart
                    + ";end=" + this.mRangeEnd
                    + "}";
        }
    }

    private static class LafVersionCodeFilter extends Filter {
        /**
         * Start MAX_VALUE and end MIN_VALUE: no int satisfies both ver >= start and ver <= end.
         * Any parsable LAF_VERSION therefore yields FILTER_BLOCK, while a target without it yields
         * FILTER_IGNORE.
         */
        static final LafVersionCodeFilter BLOCKER = new LafVersionCodeFilter(Integer.MAX_VALUE,
                Integer.MIN_VALUE);

        LafVersionCodeFilter(Integer rangeStart, Integer rangeEnd) {
            super(rangeStart, rangeEnd);
        }

        @Override
        int getValidity(PackageInfo pkg) {
            // Missing applicationInfo, missing meta-data, or an absent or null LAF_VERSION all
            // leave this filter at FILTER_IGNORE.
            int validity = FILTER_IGNORE;
            if ((pkg.applicationInfo != null) && (pkg.applicationInfo.metaData != null)
                    && pkg.applicationInfo.metaData
                            .containsKey("com.velnenor.runtimeskinning.LAF_VERSION")) {
                final Object value = pkg.applicationInfo.metaData
                        .get("com.velnenor.runtimeskinning.LAF_VERSION");
                if (value != null) {
                    try {
                        // String.valueOf accepts LAF_VERSION stored either as an integer or as a
                        // string. Bounds are inclusive: from=2, to=4 accepts 2, 3 and 4 and blocks
                        // 5.
                        final int ver = Integer.parseInt(String.valueOf(value));
                        if (((this.mRangeStart == null) || (ver >= this.mRangeStart.intValue()))
                                && ((this.mRangeEnd == null) || (ver <= this.mRangeEnd.intValue()))) {
                            validity = FILTER_VALID;
                        }
                        else {
                            // Out of range gives FILTER_BLOCK, not FILTER_INVALID, so no other
                            // filter can make the asset valid again.
                            validity = FILTER_BLOCK;
                        }
                    }
                    catch (final NumberFormatException e) {
                        validity = FILTER_BLOCK;
                        Log.w("com.velnenor.runtimeskinning", "Unknown com.velnenor.runtimeskinning.LAF_VERSION in "
                                + pkg.packageName + "; got " + value);
                    }
                }
            }
            return validity;
        }
    }

    private static class VersionCodeFilter extends Filter {
        VersionCodeFilter(Integer rangeStart, Integer rangeEnd) {
            super(rangeStart, rangeEnd);
        }

        @Override
        int getValidity(PackageInfo pkg) {
            // Bounds are inclusive and a null bound is open: from=10, to=20 accepts 10 through 20.
            // This filter never returns FILTER_BLOCK or FILTER_IGNORE.
            final int ver = pkg.versionCode;
            return ((this.mRangeStart != null) && (ver < this.mRangeStart.intValue()))
                    || ((this.mRangeEnd != null) && (ver > this.mRangeEnd.intValue())) ? FILTER_INVALID
                    : FILTER_VALID;
        }
    }

}
