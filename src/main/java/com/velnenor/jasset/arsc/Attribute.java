/*
 * Immutable attribute of a start-element chunk: name, namespace and raw-value string indices plus
 * a typed value. equals and hashCode use the same four fields, and the value may be null.
 */
package com.velnenor.jasset.arsc;

public class Attribute {
    private final int mName;
    private final int mNamespace;
    private final int mRaw;
    private final ResourceValue mValue;

    /**
     * The parameter order is name, then namespace; callers must not swap them.
     */
    public Attribute(int name, int namespace, int raw, ResourceValue value) {
        mName = name;
        mNamespace = namespace;
        mRaw = raw;
        mValue = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Attribute) {
            Attribute a = (Attribute) o;
            return a.mNamespace == mNamespace && a.mName == mName && a.mRaw == mRaw && (a.mValue == null ? mValue == null : a.mValue.equals(mValue));
        }
        return false;
    }

    public int getName() {
        return mName;
    }

    public int getNamespace() {
        return mNamespace;
    }

    public int getRaw() {
        return mRaw;
    }

    public ResourceValue getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return ((((mValue == null ? 0 : mValue.hashCode()) * 31) + mNamespace) * 31 + mName) * 31 + mRaw;
    }
}
