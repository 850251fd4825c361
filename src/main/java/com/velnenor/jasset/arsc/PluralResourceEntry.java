package com.velnenor.jasset.arsc;

/**
 * A plural resource to be stored in the table.
 */
public class PluralResourceEntry extends MapResourceEntry {

    /**
     * Creates a resource.
     *
     * @param key   The resource key.
     * @param pub   Set to true to set the resource as public, otherwise it will be marked with a
     *              private modifier.
     * @param parent Parent resource key.
     * @param zeroValue The value for zero.
     * @param oneValue The value for one.
     * @param twoValue The value for two.
     * @param fewValue The value for few.
     * @param manyValue The value for many.
     * @param otherValue The generic value.
     */
    public PluralResourceEntry(int key, boolean pub, int parent, ResourceValue zeroValue,
        ResourceValue oneValue, ResourceValue twoValue, ResourceValue fewValue,
        ResourceValue manyValue, ResourceValue otherValue) {
        // Null arguments are skipped, so the entry holds only the quantities given. Names and
        // values are built by the same order of checks, so index i in each array refers to the
        // same quantity.
        super(key, pub, parent, buildNames(zeroValue, oneValue, twoValue, fewValue, manyValue,
                otherValue), buildValues(zeroValue, oneValue, twoValue, fewValue, manyValue,
                otherValue));
    }

    /**
     * Used by the decoder. Names and values keep their file order, which need not match the order
     * buildNames produces.
     */
    PluralResourceEntry(int key, boolean pub, int parent, int[] names, ResourceValue[] values) {
        super(key, pub, parent, names, values);
    }

    private static int[] buildNames(ResourceValue zeroValue, ResourceValue oneValue,
            ResourceValue twoValue, ResourceValue fewValue, ResourceValue manyValue,
            ResourceValue otherValue) {
        // There is one slot per quantity, and the array is trimmed to the number of non-null
        // values below. Example: only one and other given gives {0x01000006, 0x01000004}.
        int[] names = new int[6];

        int i = 0;
        if (zeroValue != null) {
            names[i++] = 0x01000005; // zero
        }
        if (oneValue != null) {
            names[i++] = 0x01000006; // one
        }
        if (twoValue != null) {
            names[i++] = 0x01000007; // two
        }
        if (fewValue != null) {
            names[i++] = 0x01000008; // few
        }
        if (manyValue != null) {
            names[i++] = 0x01000009; // many
        }
        if (otherValue != null) {
            // other goes last even though its name id is the lowest of the six.
            names[i++] = 0x01000004; // other
        }

        int[] result = new int[i];
        System.arraycopy(names, 0, result, 0, i);
        return result;
    }

    private static ResourceValue[] buildValues(ResourceValue zeroValue, ResourceValue oneValue,
            ResourceValue twoValue, ResourceValue fewValue, ResourceValue manyValue,
            ResourceValue otherValue) {
        ResourceValue[] vals = new ResourceValue[6];

        int i = 0;
        if (zeroValue != null) {
            vals[i++] = zeroValue;
        }
        if (oneValue != null) {
            vals[i++] = oneValue;
        }
        if (twoValue != null) {
            vals[i++] = twoValue;
        }
        if (fewValue != null) {
            vals[i++] = fewValue;
        }
        if (manyValue != null) {
            vals[i++] = manyValue;
        }
        if (otherValue != null) {
            vals[i++] = otherValue;
        }

        ResourceValue[] result = new ResourceValue[i];
        System.arraycopy(vals, 0, result, 0, i);
        return result;
    }

    public ResourceValue getFewValue() {
        // Getters look up by name id rather than by position, so they work for both decoded and
        // constructed entries.
        return getValueByName(0x01000008);
    }

    public ResourceValue getManyValue() {
        return getValueByName(0x01000009);
    }

    public ResourceValue getOneValue() {
        return getValueByName(0x01000006);
    }

    public ResourceValue getOtherValue() {
        return getValueByName(0x01000004);
    }

    public ResourceValue getTwoValue() {
        return getValueByName(0x01000007);
    }

    public ResourceValue getZeroValue() {
        return getValueByName(0x01000005);
    }
}
