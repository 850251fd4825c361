/*
 * Holds one overlay target's icon, label and optional description for the component list, with
 * ordering, equality and hashing based on the label and description only; the icon takes part in
 * none of them.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * A skinnable component.
 */
class SkinComponent implements Comparable<SkinComponent> {
    /**
     * Icon of the component.
     */
    final Drawable icon;
    /**
     * Label of the component.
     */
    final CharSequence label;
    /**
     * Description of the component.
     */
    final CharSequence description;

    SkinComponent(Drawable icon, CharSequence label, CharSequence description) {
        this.icon = icon;
        this.label = label;
        this.description = description;
    }

    /**
     * Sorts by the text of the label, then by the description; String.valueOf turns a null into
     * the text "null", and labels "Browser" and "Camera" order B before C whatever their
     * descriptions.
     */
    @Override
    public int compareTo(SkinComponent o) {
        if (o != this) {
            int value = String.valueOf(this.label).compareTo(String.valueOf(o.label));
            if (value == 0) {
                return String.valueOf(this.description).compareTo(String.valueOf(o.description));
            }
            return value;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SkinComponent && (obj == this || TextUtils.equals(this.label, ((SkinComponent) obj).label) &&
                TextUtils.equals(this.description, ((SkinComponent) obj).description));
    }

    /**
     * Combines as 3 + 7 × label hash + 11 × description hash, with a null part contributing 0.
     */
    @Override
    public int hashCode() {
        int code = 3;

        code += (this.label != null ? this.label.hashCode() : 0) * 7;
        code += (this.description != null ? this.description.hashCode() : 0) * 11;

        return code;
    }
}
