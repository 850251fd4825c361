/*
 * Models an attribute definition as a map entry whose names and values must include an ATTR_TYPE
 * value. Each public constructor builds the name and value arrays for one shape: plain formats, an
 * integer with optional bounds, a string with an optional ATTR_L10N value, or an enum or flags
 * symbol list. All of them pass through the package constructor, which validates the type and
 * keeps its data in mType. The is* predicates test bits of mType, and getSymbolValue searches the
 * symbol ids that getValueIds filters out of the names.
 */
package com.velnenor.jasset.arsc;

import android.util.SparseArray;

import com.velnenor.jasset.res.Scheme;

public class AttributeResourceEntry extends MapResourceEntry implements Scheme.Definition, Constants {

    /**
     * These public flags have their own bit values and are turned into TYPE_* bits only by
     * typesToValue.
     */
    public static final int BOOLEAN = 8;
    public static final int COLOR = 16;
    public static final int DIMENSION = 64;
    public static final int FLOAT = 32;
    public static final int FRACTION = 128;
    public static final int REFERENCE = 1;

    /**
     * These name lists go straight to the superclass, which keeps the array it is given, so every
     * entry built from one of them shares that instance. STRING_SPEC pairs the type with
     * ATTR_L10N, and INTEGER_SPEC adds ATTR_MIN and ATTR_MAX in that order.
     */
    private static final int[] SIMPLE_SPEC = new int[]{
        ATTR_TYPE
    };
    private static final int[] INTEGER_SPEC = new int[]{
        ATTR_TYPE,
        ATTR_MIN,
        ATTR_MAX,
    };
    private static final int[] STRING_SPEC = new int[]{
        ATTR_TYPE,
        ATTR_L10N
    };

    /**
     * Type values for the integer and string constructors. Both are DECIMAL, so the main
     * constructor accepts them, and each has a single TYPE_INTEGER or TYPE_STRING bit as its data.
     */
    private static final ResourceValue INTEGER_VALUE =
            new ResourceValue(ResourceValue.DECIMAL, TYPE_INTEGER);
    private static final ResourceValue STRING_VALUE =
            new ResourceValue(ResourceValue.DECIMAL, TYPE_STRING);

    private final int mType;
    /**
     * Cache of symbol ids that getValueIds fills on its first call for an enum or flags attribute,
     * and that stays null for other types. It is a separate field from the superclass's private
     * names array.
     */
    private int[] mNames;

    /**
     * Stores only the ATTR_TYPE value, for example typeFlags REFERENCE | COLOR (17) gives type
     * data 0x11.
     */
    public AttributeResourceEntry(int specFlags, boolean publicResource, int stringId, int typeFlags) {
        this(specFlags, publicResource, stringId, SIMPLE_SPEC, new ResourceValue[]{
            typesToValue(typeFlags)
        });
    }

    /**
     * With no bounds only the type is stored. Otherwise both ATTR_MIN and ATTR_MAX are stored, so
     * min null and max v yields values {integer type, v, v}.
     */
    public AttributeResourceEntry(
        int specFlags, boolean publicResource, int stringId, ResourceValue minValue, ResourceValue maxValue) {
        this(specFlags, publicResource, stringId, namesFor(minValue, maxValue), valuesFor(minValue, maxValue));
    }

    /**
     * With metadata true, an ATTR_L10N value of L10N_SUGGESTED is added, which makes
     * isL10nSuggested return true.
     */
    public AttributeResourceEntry(
        int specFlags, boolean publicResource, int stringId, boolean metadata) {
        this(specFlags, publicResource, stringId,
            metadata ? STRING_SPEC : SIMPLE_SPEC,
            metadata ? new ResourceValue[]{
                STRING_VALUE,
                new ResourceValue(ResourceValue.DECIMAL, L10N_SUGGESTED)
            } :
                new ResourceValue[]{
                    STRING_VALUE
                });
    }

    /**
     * For example, bitmask true with keys 5 and 9 gives names {ATTR_TYPE, 5, 9} and a type value
     * whose data is TYPE_FLAGS.
     */
    public AttributeResourceEntry(int specFlags, boolean publicResource, int stringId, boolean bitmask, SparseArray<ResourceValue> array) {
        // Map keys become the names and map values become the values, in SparseArray index order.
        // The mask is stored first as the ATTR_TYPE entry.
        this(specFlags, publicResource, stringId, extractNames(bitmask ? TYPE_FLAGS : TYPE_ENUM, array), extractValues(bitmask ? TYPE_FLAGS : TYPE_ENUM, array));
    }

    /**
     * Every constructor ends here. The ATTR_TYPE value, taken as the first matching name, must
     * exist and be DECIMAL, or IllegalArgumentException is thrown. Its data becomes mType, which
     * all the is* tests read.
     */
    AttributeResourceEntry(int specFlags, boolean publicResource, int stringId, int[] names, ResourceValue[] values) {
        super(specFlags, publicResource, stringId, names, values);
        final ResourceValue type = getValueByName(ATTR_TYPE);
        if (type == null || type.getType() != ResourceValue.DECIMAL) {
            throw new IllegalArgumentException("Values must contain a type");
        }
        mType = type.getData();
    }

    private static int[] namesFor(ResourceValue minValue, ResourceValue maxValue) {
        if (minValue == null && maxValue == null) {
            return SIMPLE_SPEC;
        }
        return INTEGER_SPEC;
    }

    private static ResourceValue[] valuesFor(ResourceValue minValue, ResourceValue maxValue) {
        if (minValue == null && maxValue == null) {
            return new ResourceValue[]{
                INTEGER_VALUE
            };
        } else {
            // A single bound fills both slots, so once either bound is given, neither getMinValue
            // nor getMaxValue returns null.
            return new ResourceValue[]{
                INTEGER_VALUE,
                minValue == null ? maxValue : minValue,
                maxValue == null ? minValue : maxValue,
            };
        }
    }

    /**
     * Key i of the array becomes name i + 1, leaving slot 0 for ATTR_TYPE so that the names stay
     * parallel to what extractValues returns. An empty array yields just the type.
     */
    private static int[] extractNames(int mask, SparseArray<ResourceValue> array) {
        int n = array.size();
        int[] names = new int[n + 1];
        names[0] = ATTR_TYPE;
        for (int i = 0; i < n; i++) {
            names[i + 1] = array.keyAt(i);
        }
        return names;
    }

    private static ResourceValue[] extractValues(int mask, SparseArray<ResourceValue> array) {
        int n = array.size();
        ResourceValue[] values = new ResourceValue[n + 1];
        values[0] = new ResourceValue(ResourceValue.DECIMAL, mask);
        for (int i = 0; i < n; i++) {
            values[i + 1] = array.valueAt(i);
        }
        return values;
    }

    /**
     * Each public flag has the same numeric value as its TYPE_* bit, so the result equals
     * typeFlags & 0xF9, and bits 2 and 4 (string and integer) and anything above 0x80 are dropped.
     * The first test assigns rather than ORs, which gives the same result because value starts at
     * 0.
     */
    private static ResourceValue typesToValue(int typeFlags) {
        int value = 0;
        if ((typeFlags & REFERENCE) == REFERENCE) {
            value = TYPE_REFERENCE;
        }
        if ((typeFlags & BOOLEAN) == BOOLEAN) {
            value |= TYPE_BOOLEAN;
        }
        if ((typeFlags & COLOR) == COLOR) {
            value |= TYPE_COLOR;
        }
        if ((typeFlags & FLOAT) == FLOAT) {
            value |= TYPE_FLOAT;
        }
        if ((typeFlags & DIMENSION) == DIMENSION) {
            value |= TYPE_DIMENSION;
        }
        if ((typeFlags & FRACTION) == FRACTION) {
            value |= TYPE_FRACTION;
        }
        return new ResourceValue(ResourceValue.DECIMAL, value);
    }

    /**
     * Returns null unless the map holds an ATTR_MAX name, which the integer constructor adds
     * whenever at least one bound is given.
     */
    @Override
    public ResourceValue getMaxValue() {
        return getValueByName(ATTR_MAX);
    }

    @Override
    public ResourceValue getMinValue() {
        return getValueByName(ATTR_MIN);
    }

    /**
     * Returns null for attributes that are neither enum nor flags, and for the reserved ATTR_TYPE,
     * ATTR_L10N, ATTR_MIN and ATTR_MAX ids, since getValueIds leaves those out. Otherwise it scans
     * the ids and then does a second scan by name.
     */
    @Override
    public ResourceValue getSymbolValue(int id) {
        int[] ids = getValueIds();
        if (ids == null)
            return null;
        for(int nameId : ids)
            if (nameId == id)
                return getValueByName(nameId);
        return null;
    }

    /**
     * Returns the cached array itself, so callers share it. Types that are neither enum nor flags
     * return null and are checked again on each call. For example, names {ATTR_TYPE, 5, 9} give
     * {5, 9}, and the scratch array is trimmed to the kept count.
     */
    public int[] getValueIds() {
        if (mNames != null) {
            return mNames;
        } else if (isEnumeration() || isBitmask()) {
            int count = getMappingCount();
            int[] names = new int[count];
            int idx = 0;
            for (int idy = 0; idy < count; idy++) {
                int id = getName(idy);
                if (id != ATTR_TYPE && id != ATTR_L10N && id != ATTR_MAX && id != ATTR_MIN) {
                    names[idx++] = id;
                }
            }
            mNames = new int[idx];
            System.arraycopy(names, 0, mNames, 0, idx);
            return mNames;
        } else {
            return null;
        }
    }

    @Override
    public boolean isBitmask() {
        return (mType & TYPE_FLAGS) == TYPE_FLAGS;
    }

    @Override
    public boolean isBoolean() {
        return (mType & TYPE_BOOLEAN) == TYPE_BOOLEAN;
    }

    @Override
    public boolean isColor() {
        return (mType & TYPE_COLOR) == TYPE_COLOR;
    }

    @Override
    public boolean isDimension() {
        return (mType & TYPE_DIMENSION) == TYPE_DIMENSION;
    }

    @Override
    public boolean isEnumeration() {
        return (mType & TYPE_ENUM) == TYPE_ENUM;
    }

    @Override
    public boolean isFloat() {
        return (mType & TYPE_FLOAT) == TYPE_FLOAT;
    }

    @Override
    public boolean isFraction() {
        return (mType & TYPE_FRACTION) == TYPE_FRACTION;
    }

    /**
     * TYPE_ANY covers all sixteen low bits, so this holds only when every format bit is set, and
     * an attribute that accepts just reference and color is not generic.
     */
    @Override
    public boolean isGeneric() {
        return (mType & TYPE_ANY) == TYPE_ANY;
    }

    @Override
    public boolean isInteger() {
        return (mType & TYPE_INTEGER) == TYPE_INTEGER;
    }

    /**
     * Returns false when no ATTR_L10N value exists or it is not DECIMAL. Otherwise it tests only
     * the L10N_SUGGESTED bit of its data.
     */
    @Override
    public boolean isL10nSuggested() {
        boolean l10nSuggested = false;
        final ResourceValue l10nValue = getValueByName(ATTR_L10N);
        if (l10nValue != null && l10nValue.getType() == ResourceValue.DECIMAL) {
            l10nSuggested = (l10nValue.getData() & L10N_SUGGESTED) == L10N_SUGGESTED;
        }
        return l10nSuggested;
    }

    @Override
    public boolean isReference() {
        return (mType & TYPE_REFERENCE) == TYPE_REFERENCE;
    }

    @Override
    public boolean isString() {
        return (mType & TYPE_STRING) == TYPE_STRING;
    }

}
