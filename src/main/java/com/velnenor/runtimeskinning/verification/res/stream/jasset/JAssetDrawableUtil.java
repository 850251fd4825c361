/*
 * Validates skin drawable resources before they are used. Raster assets are decoded with
 * BitmapFactory, and each one passes only if its nine-patch status matches what the caller
 * expects. XML drawables are routed by their root tag through a fixed table of per-tag inflaters.
 * Each inflater walks the open parser, checks that referenced resources resolve and have the right
 * kind, caps element counts and nesting, and records sizes and included resource ids on the
 * JAssetResource for the given qualifiers. An XML drawable passes only if its inflater accepts it
 * and a second parse through Drawable.createFromXml returns a drawable.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceDimension;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class JAssetDrawableUtil {

    /**
     * Namespace for every attribute lookup below; validateAttributes ignores attributes outside
     * it.
     */
    private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";

    private static final String TAG_VECTOR = "vector";
    private static final String TAG_BITMAP = "bitmap";
    private static final String TAG_NINE_PATCH = "nine-patch";
    private static final String TAG_LAYER_LIST = "layer-list";
    private static final String TAG_SELECTOR = "selector";
    private static final String TAG_LEVEL_LIST = "level-list";
    private static final String TAG_TRANSITION = "transition";
    private static final String TAG_ANIMATION_LIST = "animation-list";
    private static final String TAG_ANIMATED_VECTOR = "animated-vector";
    private static final String TAG_ROTATE = "rotate";
    private static final String TAG_SCALE = "scale";
    private static final String TAG_RIPPLE = "ripple";
    private static final String TAG_ANIMATED_SELECTOR = "animated-selector";

    private static final String ATTR_SRC = "src";
    private static final String ATTR_DRAWABLE = "drawable";

    /**
     * Maps a root tag to its validator. It is filled once in the static block and afterwards only
     * read, by decodeXml, by checkInnerBitmap and by the animated selector. Any tag missing from
     * the map makes decodeXml return false.
     */
    private static final Map<String, XmlInflater> INFLATERS;

    static {
        INFLATERS = new HashMap<String, XmlInflater>();

        // Selector, level-list, transition, animation-list and layer-list all share the generic
        // item-list check.
        INFLATERS.put(TAG_SELECTOR, ItemListInflater.INSTANCE);
        INFLATERS.put(TAG_LEVEL_LIST, ItemListInflater.INSTANCE);
        INFLATERS.put(TAG_TRANSITION, ItemListInflater.INSTANCE);

        INFLATERS.put(TAG_BITMAP, BitmapInflater.INSTANCE);
        INFLATERS.put(TAG_NINE_PATCH, NinePatchInflater.INSTANCE);

        INFLATERS.put(TAG_ANIMATION_LIST, ItemListInflater.INSTANCE);
        INFLATERS.put(TAG_ANIMATED_VECTOR, AnimatedVectorInflater.INSTANCE);
        INFLATERS.put(TAG_ANIMATED_SELECTOR, AnimatedSelectorInflater.INSTANCE);

        INFLATERS.put(TAG_VECTOR, VectorInflater.INSTANCE);
        INFLATERS.put(TAG_RIPPLE, RippleInflater.INSTANCE);
        INFLATERS.put(TAG_LAYER_LIST, ItemListInflater.INSTANCE);

        INFLATERS.put(TAG_ROTATE, RotateInflater.INSTANCE);
        INFLATERS.put(TAG_SCALE, ScaleInflater.INSTANCE);
    }

    private JAssetDrawableUtil() {
    }

    /**
     * Decodes the whole stream with opts and accepts it only when the presence of a nine-patch
     * chunk equals isNinePatch. For example, a plain PNG checked with isNinePatch false has a null
     * chunk, and isNinePatchChunk(null) is false, so the result is true. On success the decoded
     * width and height are stored as the size for this qualifier. A stream that fails to decode
     * gives false.
     */
    static boolean decodeBitmap(JAssetResource res, ResourceQualifiers qualifier, TypedValue outValue,
            BitmapFactory.Options opts, boolean isNinePatch) throws IOException {
        boolean ret = false;
        InputStream is = res.openStream(qualifier);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
            if (bitmap != null) {
                try {
                    if (isNinePatch == NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                        ret = true;
                        res.setSize(qualifier, opts.outWidth, opts.outHeight);
                    }
                } finally {
                    // The bitmap is needed only for the check, so it is recycled on every path
                    // once decoded; the stream is closed by the outer finally.
                    bitmap.recycle();
                }
            }
        } finally {
            is.close();
        }
        return ret;
    }

    /**
     * Runs two passes over the same XML: a structural check by the root tag's inflater, then a
     * real inflation. The first pass's side effects on resourceInfo (sizes, includes) stay in
     * place even when the result is false.
     */
    static boolean decodeXml(Resources res, Resources.Theme theme, Resourceful resourceful,
            JAssetResource resourceInfo, ResourceQualifiers qualifier)
            throws XmlPullParserException, IOException {
        boolean ret = false;
        XmlInflater inflater;

        XmlResourceParser xrp = resourceInfo.openXml(qualifier);
        try {
            String tag = XmlUtil.beginDocument(xrp);
            // Unknown root tags leave ret false, so the second pass never runs.
            inflater = INFLATERS.get(tag);
            if (inflater != null) {
                ret = inflater.inflate(resourceful, resourceInfo, qualifier, xrp);
            }
        } finally {
            xrp.close();
        }

        if (ret) {
            // Also check that we can instantiate the drawable.
            ret = false;
            // The first pass consumed and closed the parser, so a fresh one is opened for
            // createFromXml.
            xrp = resourceInfo.openXml(qualifier);
            Drawable drawable;
            try {
                drawable = Drawable.createFromXml(res, xrp, theme);
            }
            finally {
                xrp.close();
            }

            if (drawable != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns null when the attribute carries no resource id (0 when absent or not a reference).
     * Otherwise it returns whatever resourceful resolves for that id, cast to JAssetResource.
     */
    private static JAssetResource getReference(Resourceful resourceful, XmlResourceParser xrp,
            String drawableAttr) {
        int resId = xrp.getAttributeResourceValue(NS_ANDROID, drawableAttr, 0);
        return (resId != 0) ? (JAssetResource) resourceful.getResource(resId) : null;
    }

    /**
     * Fails as soon as any android-namespace attribute holding a resource id does not resolve
     * through resourceful. Literal values and other namespaces are not checked, and an element
     * with no attributes passes.
     */
    private static boolean validateAttributes(Resourceful resourceful, XmlResourceParser xrp) {
        int n = xrp.getAttributeCount();
        for (int i = 0; i < n; i++) {
            if (TextUtils.equals(xrp.getAttributeNamespace(i), NS_ANDROID)) {
                int resId = xrp.getAttributeResourceValue(i, 0);
                if (resId != 0 && resourceful.getResource(resId) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts a vector root only with parseable android:width and android:height, both viewport
     * attributes present, and children that are all group or path within the limits enforced by
     * getGroups.
     */
    private static class VectorInflater implements XmlInflater {

        private static final int MAX_GROUPS = 100;
        private static final int MAX_PATHS = 200;
        private static final int MAX_GROUP_DEPTH = 6;

        private static final String ATTR_VIEWPORT_WIDTH = "viewportWidth";
        private static final String ATTR_VIEWPORT_HEIGHT = "viewportHeight";
        private static final String ATTR_WIDTH = "width";
        private static final String ATTR_HEIGHT = "height";
        private static final String TAG_GROUP = "group";
        private static final String TAG_PATH = "path";
        private static final String ATTR_NAME = "name";

        static final VectorInflater INSTANCE = new VectorInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = false;

            // NaN defaults mark a missing viewport attribute, tested below with Float.isNaN.
            float viewportWidth = xrp.getAttributeFloatValue(NS_ANDROID, ATTR_VIEWPORT_WIDTH, Float.NaN);
            float viewportHeight = xrp.getAttributeFloatValue(NS_ANDROID, ATTR_VIEWPORT_HEIGHT, Float.NaN);
            String widthStr = xrp.getAttributeValue(NS_ANDROID, ATTR_WIDTH);
            String heightStr = xrp.getAttributeValue(NS_ANDROID, ATTR_HEIGHT);

            if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                try {
                    ResourceDimension widthDim = ResourceUtil.parseDimension(widthStr);
                    ResourceDimension heightDim = ResourceUtil.parseDimension(heightStr);
                    if (widthDim != null && heightDim != null) {
                        // The pixel size is stored before the viewport and child checks, so it
                        // stays recorded even when the method then returns false.
                        resourceInfo.setSize(qualifier, widthDim.getDimensionInPixels(qualifier),
                                heightDim.getDimensionInPixels(qualifier));
                    } else {
                        return ret;
                    }
                } catch (IllegalArgumentException ex) {
                    return ret;
                }

                if (!Float.isNaN(viewportWidth) && !Float.isNaN(viewportHeight) &&
                        getGroups(xrp) != null) {
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Visits each element XmlUtil.nextElement yields after the current one and collects the
         * non-empty android:name values of groups and paths. Any other tag returns null. Depth is
         * measured from the starting element, so with the root at depth 1 an element at depth 7 is
         * allowed and one at depth 8 throws.
         */
        protected static Set<String> getGroups(XmlResourceParser xrp) throws XmlPullParserException, IOException {
            int outerDepth = xrp.getDepth();
            int nbrGroups = 0, nbrPaths = 0;
            Set<String> names = new HashSet<String>();

            while (XmlUtil.nextElement(xrp)) {
                if (xrp.getDepth() - outerDepth > MAX_GROUP_DEPTH) {
                    throw new XmlPullParserException("Too deep vector group nesting", xrp, null);
                }

                String tag = xrp.getName();
                if (TextUtils.equals(tag, TAG_GROUP)) {
                    nbrGroups++;
                } else if (TextUtils.equals(tag, TAG_PATH)) {
                    nbrPaths++;
                } else {
                    return null;
                }

                // Names from groups and paths go into one set, so animated-vector targets may name
                // either.
                String name = xrp.getAttributeValue(NS_ANDROID, ATTR_NAME);
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }

                // Counts are checked after incrementing, so the 201st path or the 101st group
                // throws.
                if (nbrPaths > MAX_PATHS) {
                    throw new XmlPullParserException("Too many vector paths", xrp, null);
                } else if (nbrGroups > MAX_GROUPS) {
                    throw new XmlPullParserException("Too many vector groups", xrp, null);
                }
            }
            return names;
        }
    }

    /**
     * Accepts a bitmap element whose android:src resolves to something ResourceUtil always treats
     * as a bitmap drawable, whose android references all resolve, and which has no content. The
     * src id is recorded as included before these checks, so it is stored even on failure. The
     * checks short-circuit, and skipEmptyTag runs only when the others pass.
     */
    private static class BitmapInflater implements XmlInflater {

        static final BitmapInflater INSTANCE = new BitmapInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = true;

            Resource ref = getReference(resourceful, xrp, ATTR_SRC);
            if (ref != null) {
                resourceInfo.setIncluded(qualifier, ref.getId());
            }

            if (!validateAttributes(resourceful, xrp) ||
                    !ResourceUtil.isAlwaysBitmapDrawable(ref) || !XmlUtil.skipEmptyTag(xrp)) {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Same rules as the bitmap check, but the android:src target must always be a nine-patch
     * drawable.
     */
    private static class NinePatchInflater implements XmlInflater {

        static final NinePatchInflater INSTANCE = new NinePatchInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = true;

            JAssetResource ref = getReference(resourceful, xrp, ATTR_SRC);
            if (ref != null) {
                resourceInfo.setIncluded(qualifier, ref.getId());
            }

            if (!validateAttributes(resourceful, xrp) ||
                    !ResourceUtil.isAlwaysNinePatchDrawable(ref) || !XmlUtil.skipEmptyTag(xrp)) {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Generic check for drawables made of item children. It passes when at least one item exists
     * and every item is valid, otherwise an exception or null.
     */
    private static class ItemListInflater implements XmlInflater {

        private static final int MAX_ITEMS = 100;
        static final String TAG_ITEM = "item";

        static final ItemListInflater INSTANCE = new ItemListInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            Set<Integer> items = inflateItems(resourceful, resourceInfo, qualifier, xrp, false);
            return items != null;
        }

        /**
         * Each direct item child must either reference a drawable (or a color when allowColor is
         * set) through android:drawable, or wrap exactly one valid bitmap or nine-patch. The 101st
         * item throws. All referenced ids are stored as includes once the loop ends. Returns null
         * when there are no items, so an empty selector fails.
         */
        protected Set<Integer> inflateItems(Resourceful resourceful,
                JAssetResource resourceInfo, ResourceQualifiers qualifier,
                XmlResourceParser xrp, boolean allowColor)
                throws XmlPullParserException, IOException {
            Set<Integer> items = new HashSet<Integer>();

            int outerDepth = xrp.getDepth();
            int nbrItems = 0;
            while (XmlUtil.nextInnerElement(xrp, outerDepth, TAG_ITEM)) {
                nbrItems++;
                if (nbrItems > MAX_ITEMS) {
                    throw new XmlPullParserException("Too many items in xml", xrp, null);
                }

                // The inner-bitmap check runs only when the android:drawable check fails; an item
                // with neither throws instead of returning false.
                if (!checkIncludedDrawable(resourceful, xrp, ATTR_DRAWABLE, allowColor, items) &&
                        !checkInnerBitmap(resourceful, resourceInfo, qualifier, xrp)) {
                    throw new XmlPullParserException("Invalid item, no drawable or valid inner bitmap definition found", xrp, null);
                }
            }
            setIncludes(items, resourceInfo, qualifier, xrp);
            return (nbrItems > 0) ? items : null;
        }

        /**
         * Copies the id set into an array and stores it as the included resources for the
         * configuration. An empty set changes nothing, more than MAX_ITEMS ids throws, and any
         * null argument throws IllegalArgumentException.
         */
        protected static void setIncludes(Set<Integer> items, JAssetResource resourceInfo, ResourceQualifiers configuration, XmlPullParser xrp)
                throws XmlPullParserException {
            if (items == null || resourceInfo == null || configuration == null || xrp == null) {
                throw new IllegalArgumentException("At least one parameter was null");
            }

            int nbrItems = items.size();
            if (nbrItems > 0) {
                if (nbrItems <= MAX_ITEMS) {
                    int[] refs = new int[nbrItems];
                    int i = 0;
                    for (Integer ref : items) {
                        refs[i++] = ref;
                    }
                    resourceInfo.setIncluded(configuration, refs);
                } else {
                    throw new XmlPullParserException("Too many items in xml", xrp, null);
                }
            }
        }

        private static boolean checkIncludedDrawable(Resourceful resourceful, XmlResourceParser xrp, String drawableAttr, boolean allowColor, Set<Integer> includes)
                throws XmlPullParserException {
            // The id is added before its type is checked, so a reference that fails the check is
            // still collected.
            JAssetResource ref = getReference(resourceful, xrp, drawableAttr);
            if (ref != null) {
                includes.add(ref.getId());
            }
            return ResourceUtil.isDrawable(ref) || (allowColor && ResourceUtil.isColor(ref));
        }

        /**
         * The first element inside the item must be a bitmap or nine-patch that its own validator
         * accepts, and no further inner element may follow it. For example, an item holding a
         * bitmap and then a shape fails. When the first check fails, the second lookahead is
         * skipped by short-circuit.
         */
        private static boolean checkInnerBitmap(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp) throws IOException, XmlPullParserException {
            int depth = xrp.getDepth();
            boolean ret = false;
            if (XmlUtil.nextInnerElement(xrp, depth)) {
                String tag = xrp.getName();
                boolean isBitmap = TextUtils.equals(tag, TAG_BITMAP);
                boolean isNinePatch = TextUtils.equals(tag, TAG_NINE_PATCH);
                if (isBitmap || isNinePatch) {
                    XmlInflater inflater = INFLATERS.get(tag);
                    ret = inflater.inflate(resourceful, resourceInfo, qualifier, xrp);
                }
            }
            return ret && !XmlUtil.nextInnerElement(xrp, depth);
        }

        /**
         * Requires the parser to sit on an item tag exactly one level below depth, and that item
         * to pass either the drawable-reference check or the inner-bitmap check.
         */
        protected static boolean validateItem(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp, int depth, boolean allowColor,
                Set<Integer> items) throws XmlPullParserException, IOException {
            return xrp.getDepth() == depth + 1
                    && TextUtils.equals(TAG_ITEM, xrp.getName())
                    && (checkIncludedDrawable(resourceful, xrp, ATTR_DRAWABLE, allowColor, items) ||
                        checkInnerBitmap(resourceful, resourceInfo, qualifier, xrp));
        }
    }

    /**
     * Needs android:color to reference a color; items may then reference drawables or colors. The
     * result of inflateItems is not used, so a ripple without items returns true, while invalid or
     * too many items fail by exception.
     */
    private static class RippleInflater extends ItemListInflater {

        private static final String ATTR_COLOR = "color";

        static final XmlInflater INSTANCE = new RippleInflater();

        private RippleInflater() {
        }

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = true;

            JAssetResource colorRef = getReference(resourceful, xrp, ATTR_COLOR);
            if (!ResourceUtil.isColor(colorRef)) {
                ret = false;
            } else {
                super.inflateItems(resourceful, resourceInfo, qualifier, xrp, true);
            }
            return ret;
        }
    }

    /**
     * Reads the leading run of item children, collecting their ids and checking each one; the run
     * stops at the first inner element that is not an item. At least one item must carry an id.
     * Each later transition child must connect two collected item ids and be followed by an
     * animated-vector or animation-list element that its own validator accepts. Other elements in
     * that phase are passed over.
     */
    private static class AnimatedSelectorInflater extends ItemListInflater {

        private static final String ATTR_ID = "id";
        private static final String ATTR_FROM_ID = "fromId";
        private static final String ATTR_TO_ID = "toId";

        private static final String TAG_TRANSITION = "transition";

        static final XmlInflater INSTANCE = new AnimatedSelectorInflater();

        private AnimatedSelectorInflater() {
        }

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = false;

            Set<Integer> items = new HashSet<Integer>();
            Set<Integer> itemIds = new HashSet<Integer>();
            int depth = xrp.getDepth();

            while (XmlUtil.nextInnerElement(xrp, depth) &&
                    TextUtils.equals(xrp.getName(), TAG_ITEM)) {
                // Items without android:id are still validated but cannot be transition endpoints,
                // because 0 is never added.
                int id = xrp.getAttributeResourceValue(NS_ANDROID, ATTR_ID, 0);
                if (id != 0) {
                    itemIds.add(id);
                }

                if (!validateItem(resourceful, resourceInfo, qualifier, xrp, depth, false, items)) {
                    return ret;
                }

                // Called after each item with the growing set, so the last call stores every id
                // collected so far.
                setIncludes(items, resourceInfo, qualifier, xrp);
            }

            if (itemIds.size() == 0) {
                return ret;
            }

            // Starts with the element that ended the item loop, so a transition directly after the
            // items is checked.
            do {
                if (TextUtils.equals(xrp.getName(), TAG_TRANSITION) &&
                        xrp.getDepth() == depth + 1) {
                    int fromId = xrp.getAttributeResourceValue(NS_ANDROID, ATTR_FROM_ID, 0);
                    int toId = xrp.getAttributeResourceValue(NS_ANDROID, ATTR_TO_ID, 0);

                    // A missing fromId or toId reads as 0, which is never in itemIds, so such a
                    // transition fails.
                    if (!itemIds.contains(fromId) || !itemIds.contains(toId)) {
                        return ret;
                    }

                    // The next element after the transition tag is taken as its animation.
                    if (!XmlUtil.nextElement(xrp)) {
                        return ret;
                    }

                    String animationType = xrp.getName();
                    if (!TextUtils.equals(animationType, TAG_ANIMATED_VECTOR) &&
                            !TextUtils.equals(animationType, TAG_ANIMATION_LIST)) {
                        return ret;
                    }

                    XmlInflater inflater = INFLATERS.get(animationType);
                    if (inflater == null || inflater.inflate(resourceful, resourceInfo, qualifier, xrp) == false) {
                        return ret;
                    }
                }
            } while (XmlUtil.nextInnerElement(xrp, depth));

            ret = true;
            return ret;
        }
    }

    /**
     * Requires android:drawable to always be a vector, collects that vector's group and path names
     * for every qualifier of this resource, and requires at least one target. Each target must
     * reference an animator and name an element present in every collected vector variant.
     */
    private static class AnimatedVectorInflater implements XmlInflater {

        private static final String TAG_TARGET = "target";

        private static final String ATTR_ANIMATION = "animation";
        private static final String ATTR_GROUP_NAME = "name";

        static final XmlInflater INSTANCE = new AnimatedVectorInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo, ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = false;

            Resource ref = getReference(resourceful, xrp, ATTR_DRAWABLE);
            if (ResourceUtil.isAlwaysXmlTypeDrawable(ref, TAG_VECTOR) == false) {
                return ret;
            }

            // Identical name sets collapse into one entry, which does not change the every-variant
            // test below.
            Set<Set<String>> allVectorsGroupNames = new HashSet<Set<String>>();
            for (ResourceQualifiers configuration : resourceInfo.getQualifiers()) {
                XmlResourceParser vecParser = ref.openXml(configuration);
                try {
                    String tag = XmlUtil.beginDocument(vecParser);
                    if (TextUtils.equals(tag, TAG_VECTOR) == false) {
                        return ret;
                    }
                    // Each vector variant is also held to the vector child rules; any tag other
                    // than group or path rejects the whole animated-vector.
                    Set<String> vectorGroupNames = VectorInflater.getGroups(vecParser);
                    if (vectorGroupNames == null) {
                        return ret;
                    }
                    allVectorsGroupNames.add(vectorGroupNames);
                }
                finally {
                    vecParser.close();
                }
            }

            // Check groupnames and animator references; at least one target is required.
            int outerDepth = xrp.getDepth();
            while (XmlUtil.nextInnerElement(xrp, outerDepth, TAG_TARGET)) {
                Resource anim = getReference(resourceful, xrp, ATTR_ANIMATION);
                if (ResourceUtil.isAlwaysAnimator(anim) == false) {
                    return false;
                }
                // A target without android:name yields null, which no name set contains, because
                // only non-empty names are added.
                String groupName = xrp.getAttributeValue(NS_ANDROID, ATTR_GROUP_NAME);
                for (Set<String> vectorGroupNames : allVectorsGroupNames) {
                    if (vectorGroupNames.contains(groupName) == false) {
                        return false;
                    }
                }
                // Set after a target passes, so a document with no targets returns false.
                ret = true;
            }

            return ret;
        }
    }

    /**
     * Accepts a scale whose android:drawable references a drawable, whose android references all
     * resolve, and which has no content. Unlike the bitmap check, the id is recorded as included
     * only after the drawable check passes.
     */
    private static class ScaleInflater implements XmlInflater {

        static final ScaleInflater INSTANCE = new ScaleInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo, ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = false;
            Resource ref = getReference(resourceful, xrp, ATTR_DRAWABLE);
            if (ResourceUtil.isDrawable(ref) == true) {
                resourceInfo.setIncluded(qualifier, ref.getId());
                ret = validateAttributes(resourceful, xrp) && XmlUtil.skipEmptyTag(xrp);
            }
            return ret;
        }
    }

    /**
     * Applies the same rules as the scale check: android:drawable must reference a drawable,
     * recorded as included only after that check passes, then all android references must resolve
     * and the element must be empty.
     */
    private static class RotateInflater implements XmlInflater {

        static final RotateInflater INSTANCE = new RotateInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource resourceInfo, ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean ret = false;
            Resource ref = getReference(resourceful, xrp, ATTR_DRAWABLE);
            if (ResourceUtil.isDrawable(ref) == true) {
                resourceInfo.setIncluded(qualifier, ref.getId());
                ret = validateAttributes(resourceful, xrp) && XmlUtil.skipEmptyTag(xrp);
            }
            return ret;
        }
    }
}
