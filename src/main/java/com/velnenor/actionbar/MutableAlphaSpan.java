package com.velnenor.actionbar;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UpdateAppearance;

/**
 * MutableAlphaSpan represent an alpha (transparency) in character level.
 */
public class MutableAlphaSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan {

    /**
     * This span is used only to borrow ForegroundColorSpan's span type id, and it is never drawn.
     */
    private static final ForegroundColorSpan SPAN = new ForegroundColorSpan(0);

    private int mAlpha;

    /**
     * Creates a MutableAlphaSpan with a specified alpha
     *
     * @param alpha The alpha to render the text in
     */
    public MutableAlphaSpan(int alpha) {
        // The value goes to TextPaint.setAlpha, which takes 0 (transparent) to 255 (opaque).
        mAlpha = alpha;
    }

    /**
     * Creates a MutableAlphaSpan from a Parcel
     *
     * @param src The Parcel that all the contents are read from
     */
    public MutableAlphaSpan(Parcel src) {
        // This reads the single int written by writeToParcel, so both must keep the same fields in
        // the same order.
        mAlpha = src.readInt();
    }

    /**
     * Updates the alpha of the Span
     *
     * @param alpha The new alpha shown in this span
     */
    public void setAlpha(int alpha) {
        // This only stores the value, and the text shows it the next time the span is drawn.
        mAlpha = alpha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mAlpha);
    }

    @Override
    public int getSpanTypeId() {
        return SPAN.getSpanTypeId();
    }

    @Override
    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    @Override
    public void writeToParcelInternal(Parcel parcel, int flags) {
        writeToParcel(parcel, flags);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void updateDrawState(TextPaint textPaint) {
        // Only the alpha is replaced, so the color channels stay as set on the paint before this
        // span.
        textPaint.setAlpha(mAlpha);
    }
}
