package com.velnenor.jasset.arsc;

import android.util.TypedValue;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;
import com.velnenor.jasset.res.Resourceful;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Abstraction over a resource value.
 */
public final class ResourceValue {

    /**
     * The value references another resource.
     */
    public static final int REFERENCE = 1;
    /**
     * The value references another attribute.
     */
    public static final int ATTRIBUTE = 2;
    /**
     * The value is a string value.
     */
    public static final int STRING = 3;
    /**
     * The value is a floating point number.
     */
    public static final int FLOAT = 4;
    /**
     * The value is a dimension.
     */
    public static final int DIMENSION = 5;
    /**
     * The value is a fraction.
     */
    public static final int FRACTION = 6;
    /**
     * The value is an integral number value.
     */
    public static final int DECIMAL = 16;
    /**
     * The value is a hexadecimal number value.
     */
    public static final int HEXADECIMAL = 17;
    /**
     * The value is either true or false.
     */
    public static final int BOOLEAN = 18;
    /**
     * The value is a color and contains an alpha channel.
     */
    public static final int ARGB8 = 28;
    /**
     * The value is a color without an alpha channel.
     */
    public static final int RGB8 = 29;
    /**
     * The value is a color and contains an alpha channel.
     */
    public static final int ARGB4 = 30;
    /**
     * The value is a color without an alpha channel.
     */
    public static final int RGB4 = 31;
    /**
     * Empty resource value.
     */
    public static final int NULL = 0;

    /**
     * Each value takes 8 bytes: 16-bit size, a reserved byte, 8-bit type and 32-bit data.
     */
    static final Codec<ResourceValue> CODEC = new Codec<ResourceValue>() {
        @Override
        public ResourceValue decode(InputBlock in) throws IOException {
            // The stored size is ignored, and exactly 8 bytes are always consumed.
            in.getShort(); // size
            in.getByte(); // res0
            return new ResourceValue(in.getByte(), in.getInt()); // type, data
        }

        @Override
        public void encode(ResourceValue val, OutputBlock out) throws IOException {
            // Size and reserved byte are always written as 8 and 0, whatever was read on decode.
            out.putShort(8); // size;
            out.putByte(0); // res0
            out.putByte(val.getType());
            out.putInt(val.getData());
        }
    };

    private final int mType;
    private final int mData;

    /**
     * Creates an empty resource value.
     */
    public ResourceValue() {
        // Empty value: type NULL with all data bits set. toString prints "@null" for any NULL
        // value, whatever its data.
        this(0, 0xFFFFFFFF);
    }

    /**
     * Creates a resource value.
     *
     * @param type One of the constants defined in ResourceValue.
     * @param data The value depending on the type.
     */
    public ResourceValue(int type, int data) {
        this.mType = type;
        this.mData = data;
    }

    private static String dimUnitToString(int unit) {
        switch (unit) {
            case 0:
                return "px";
            case 1:
                return "dp";
            case 2:
                return "sp";
            case 3:
                return "pt";
            case 4:
                return "in";
            case 5:
                return "mm";
            default:
                return "?";
        }
    }

    private static String fractionUnitToString(int unit) {
        switch (unit) {
            case 0:
                return "%";
            case 1:
                return "%p";
            default:
                return "?";
        }
    }

    /** The number as stored, without a trailing zero: 1.5 gives "1.5" and 14 gives "14". */
    private static String number(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    private static String idToString(String prefix, int id, List<String> strings,
            Resourceful style) {
        // A resolved name wins. Otherwise id 0 prints as "null" and any other id as eight hex
        // digits, e.g. 0x7f010002 with prefix "@" gives "@0x7f010002".
        String name = style != null ? style.getResourceName(id) : null;
        if (name == null) {
            if (id == 0) {
                name = "null";
            } else {
                name = String.format(Locale.ENGLISH, "0x%08x", id);
            }
        }
        return prefix + name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ResourceValue) {
            ResourceValue val = (ResourceValue) o;
            // Only type and data take part, matching hashCode.
            return val.mType == mType && val.mData == mData;
        }
        return false;
    }

    /**
     * Get the data of this value.
     *
     * @return The data of this value.
     */
    public int getData() {
        return mData;
    }

    /**
     * Get the type of this value.
     *
     * @return The type of this value.
     */
    public int getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Overflow wraps silently, which keeps the hash consistent with equals.
        return 31 * mType + mData;
    }

    @Override
    public String toString() {
        return toString(null, null);
    }

    /**
     * Get a string representation of this value.
     *
     * @param strings The list of strings.
     * @param style   Used to look up resource names for references and attributes.
     * @return A string representation of this value.
     */
    public String toString(List<String> strings, Resourceful style) {
        String result;
        switch (mType) {
            case ATTRIBUTE:
                result = idToString("?", mData, strings, style);
                break;
            case ARGB4:
                // The width is a minimum, so larger data prints more digits. Example: RGB4 with
                // 0xabc gives "#abc".
                result = String.format("#%04x", mData);
                break;
            case ARGB8:
                result = String.format("#%08x", mData);
                break;
            case BOOLEAN:
                result = "" + (mData != 0);
                break;
            case DECIMAL:
                result = "" + mData;
                break;
            case DIMENSION:
                // The low 4 bits of data select the unit.
                result = number(TypedValue.complexToFloat(mData))
                        + dimUnitToString((mData >> 0) & 0xF);
                break;
            case FLOAT:
                // FLOAT data holds raw IEEE 754 bits.
                result = number(Float.intBitsToFloat(mData));
                break;
            case FRACTION:
                // A fraction is stored as a part of one, and printed in percent.
                result = number(TypedValue.complexToFraction(mData, 100.0F, 100.0F))
                        + fractionUnitToString((mData >> 0) & 0xF);
                break;
            case HEXADECIMAL:
                result = String.format("0x%x", mData);
                break;
            case NULL:
                result = "@null";
                break;
            case REFERENCE:
                result = idToString("@", mData, strings, style);
                break;
            case RGB4:
                result = String.format("#%03x", mData);
                break;
            case RGB8:
                result = String.format("#%06x", mData);
                break;
            case STRING:
                // STRING data is an index into strings. Without a list, or past its end, the raw
                // form is printed. Newlines are escaped to keep the output on one line.
                if (strings != null && mData < strings.size()) {
                    result = strings.get(mData).replace("\n", "\\n");
                } else {
                    result = String.format(Locale.ENGLISH, "ResourceValue[type=0x%02x, data=0x%08x]",
                            mType, mData);
                }
                break;
            default:
                result = String.format(Locale.ENGLISH, "ResourceValue[type=0x%02x, data=0x%08x]",
                        mType, mData);
                break;
        }
        return result;
    }
}
