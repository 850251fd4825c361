package com.velnenor.jasset.res;

import com.velnenor.jasset.arsc.ResourceValue;

/**
 * Interface for obtaining XML attribute definitions.
 */
public interface Scheme {
    /**
     * XML attribute definition.
     */
    public interface Definition {
        /**
         * Returns a value that has data as the minimum bound (inclusive) of a valid value
         * for the attribute, or null if not defined.
         *
         * @return the minimum value or null.
         */
        ResourceValue getMinValue();

        /**
         * Returns a value that has data as the maximum bound (inclusive) of a valid value
         * for the attribute, or null if not defined.
         *
         * @return the maximum value or null.
         */
        ResourceValue getMaxValue();

        /**
         * Returns a value that has data as the value of the named enum symbol in
         * an enumerated attribute.
         *
         * @param id the resource ID of the symbol.
         * @return the value or null if there is no symbol in this attribute
         * identified by <code>id</code>.
         */
        ResourceValue getSymbolValue(int id);

        /**
         * @return true if this attribute is a generic attribute.
         */
        boolean isGeneric();

        /**
         * @return true if this attribute accepts references.
         */
        boolean isReference();

        /**
         * @return true if this attribute accepts plain string values.
         */
        boolean isString();

        /**
         * @return true if this attribute supports boolean values "true" and "false".
         */
        boolean isBoolean();

        /**
         * @return true if this attribute supports floating point values.
         */
        boolean isFloat();

        /**
         * @return true if this attribute supports colors expressed in hexadecimal.
         */
        boolean isColor();

        /**
         * @return true if this attribute supports integer values (without fraction or mantissa).
         */
        boolean isInteger();

        /**
         * @return true if this attribute takes the name of one of its enumerated symbols, which
         * is compiled into the integer value of the matching symbol.
         */
        boolean isEnumeration();

        /**
         * @return true when this attribute is expected to contain a bitmask, which is a collection
         * of named flags separated by '|', compiled by combining the values of the flags by
         * logical OR.
         */
        boolean isBitmask();

        /**
         * Returns true if the defined value is one of:
         * <li><code>px</code> pixels,</li>
         * <li><code>dp</code> density-independent pixels,</li>
         * <li><code>sp</code> scale-independent pixels,</li>
         * <li><code>pt</code> points,</li>
         * <li><code>in</code> inches, or</li>
         * <li><code>mm</code> millimetres.</li>
         *
         * @return true if this attribute contains a dimension value.
         */
        boolean isDimension();

        /**
         * Returns true if the defined value is one of:
         * <li><code>%</code> parent count percent,</li>
         * <li><code>%p</code> parent dimension percent,</li>
         *
         * @return true if this attribute contains a fraction value.
         */
        boolean isFraction();


        /**
         * @return true if a value suggests that it should be localized.
         */
        boolean isL10nSuggested();
    }

    /**
     * Returns the attribute definition specified by the given resource ID, or null when
     * ID definition is not found. ID is obtained through
     * {@link Resourceful#getResourceId(String)}.
     *
     * @param resId the resource ID of the attribute.
     * @return the attribute definition, or null if ID does not identify an attribute.
     */
    Definition getAttributeDef(int resId);
}
