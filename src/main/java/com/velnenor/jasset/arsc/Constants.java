/*
 * Collects the integer codes shared across the package: chunk type codes, entry and string pool
 * flags, attribute format bits, reserved attribute map keys and densities. It also holds the
 * configuration bits that ConfigMask merges and names, and the value sets for single configuration
 * fields. Classes get these codes by implementing the interface.
 */
package com.velnenor.jasset.arsc;

interface Constants {

    //Res types
    public static final int RES_NULL = 0x0000;
    public static final int RES_STRING_POOL = 0x0001;
    public static final int RES_TABLE = 0x0002;
    public static final int RES_XML = 0x0003;
    /**
     * XML tree node codes run from 0x0100 to 0x0104 with the resource map at 0x0180, and table
     * sub-chunk codes run from 0x0200 to 0x0202, so the high byte separates these groups from the
     * top-level codes.
     */
    public static final int RES_XML_START_NAMESPACE = 0x0100;
    public static final int RES_XML_END_NAMESPACE = 0x0101;
    public static final int RES_XML_START_ELEMENT = 0x0102;
    public static final int RES_XML_END_ELEMENT = 0x0103;
    public static final int RES_XML_CDATA = 0x0104;
    public static final int RES_XML_RESOURCE_MAP = 0x0180;
    public static final int RES_TABLE_PACKAGE = 0x0200;
    public static final int RES_TABLE_TYPE = 0x0201;
    public static final int RES_TABLE_TYPE_SPEC = 0x0202;

    //Spec flags
    public static final int SPEC_PUBLIC = 0x40000000;
    /**
     * 0xFFFFFFFF is -1 as a Java int, the same value MappedIndexedList writes and checks for an
     * absent entry. SPEC_PUBLIC is bit 30, which ConfigMask.isOverlapping clears in one of its
     * tests.
     */
    public static final int NO_ENTRY = 0xFFFFFFFF;

    //Common
    public static final int FLAG_COMPLEX = 0x0001;
    public static final int FLAG_PUBLIC = 0x0002;
    /**
     * SORTED_FLAG and UTF8_FLAG sit in different bytes, so both can be set in one flags word.
     */
    public static final int SORTED_FLAG = 0x0001;
    public static final int UTF8_FLAG = 0x0100;

    /**
     * TYPE_ANY covers the low sixteen bits and so includes every format bit from TYPE_REFERENCE to
     * TYPE_FRACTION. It does not include TYPE_ENUM or TYPE_FLAGS, which sit above it at bits 16
     * and 17. Format bits combine by OR, so one attribute can accept several.
     */
    public static final int TYPE_ANY = 0x0000FFFF;
    public static final int TYPE_REFERENCE = 0x00000001;
    public static final int TYPE_STRING = 0x00000002;
    public static final int TYPE_INTEGER = 0x00000004;
    public static final int TYPE_BOOLEAN = 0x00000008;
    public static final int TYPE_COLOR = 0x00000010;
    public static final int TYPE_FLOAT = 0x00000020;
    public static final int TYPE_DIMENSION = 0x00000040;
    public static final int TYPE_FRACTION = 0x00000080;
    public static final int TYPE_ENUM = 0x00010000;
    public static final int TYPE_FLAGS = 0x00020000;

    /**
     * Reserved names in an attribute's map. AttributeResourceEntry requires ATTR_TYPE and leaves
     * all four of these keys out when it lists symbol ids.
     */
    public static final int ATTR_TYPE = 0x01000000;
    public static final int ATTR_MIN = 0x01000001;
    public static final int ATTR_MAX = 0x01000002;
    public static final int ATTR_L10N = 0x01000003;

    //Localization
    public static final int L10N_NOT_REQUIRED = 0x0000;
    /**
     * Tested as a bit of the ATTR_L10N value's data, so other bits in that value do not affect the
     * result.
     */
    public static final int L10N_SUGGESTED = 0x0001;
    /**
     * These keys continue the ATTR_ run after ATTR_L10N, from 0x01000004 to 0x01000009.
     */
    public static final int ATTR_OTHER = 0x01000004;
    public static final int ATTR_ZERO = 0x01000005;
    public static final int ATTR_ONE = 0x01000006;
    public static final int ATTR_TWO = 0x01000007;
    public static final int ATTR_FEW = 0x01000008;
    public static final int ATTR_MANY = 0x01000009;


    // Density
    public static final int DENSITY_DEFAULT = 0;
    /**
     * DENSITY_NONE sets all sixteen low bits and is larger than any listed density, while
     * DENSITY_DEFAULT is 0.
     */
    public static final int DENSITY_NONE = 0xFFFF;
    public static final int DENSITY_LOW = 120;
    public static final int DENSITY_TV = 213;
    public static final int DENSITY_MEDIUM = 160;
    public static final int DENSITY_HIGH = 240;
    public static final int DENSITY_XHIGH = 320;
    public static final int DENSITY_XXHIGH = 480;

    // Config
    public static final int CONFIG_MMC = 0x0001;
    /**
     * One bit per configuration dimension, from 0x0001 up to 0x4000. ConfigMask merges these bits
     * and its toString names them.
     */
    public static final int CONFIG_MNC = 0x0002;
    public static final int CONFIG_LOCALE = 0x0004;
    public static final int CONFIG_TOUCHSCREEN = 0x0008;
    public static final int CONFIG_KEYBOARD = 0x0010;
    public static final int CONFIG_KEYBOARD_HIDDEN = 0x0020;
    public static final int CONFIG_NAVIGATION = 0x0040;
    public static final int CONFIG_ORIENTATION = 0x0080;
    public static final int CONFIG_DENSITY = 0x0100;
    public static final int CONFIG_SCREEN_SIZE = 0x0200;
    public static final int CONFIG_VERSION = 0x0400;
    public static final int CONFIG_SCREEN_LAYOUT = 0x0800;
    public static final int CONFIG_UI_MODE = 0x1000;
    public static final int CONFIG_SMALLEST_SCREEN_SIZE = 0x2000;
    public static final int CONFIG_LAYOUTDIR = 0x4000;

    // Layout
    public static final int LAYOUTDIR_ANY = 0x0000;
    /**
     * The mask 0xC0 spans the LTR bit 0x40 and the RTL bit 0x80, so bits outside it do not change
     * value & LAYOUTDIR_MASK.
     */
    public static final int LAYOUTDIR_MASK = 0x00C0;
    public static final int LAYOUTDIR_LTR = 0x0040;
    public static final int LAYOUTDIR_RTL = 0x0080;

    // Navigation
    public static final int NAVIGATION_ANY = 0x0000;
    /**
     * Navigation, orientation, keyboard and touchscreen values are plain codes counted up from 0
     * for ANY, with no mask of their own.
     */
    public static final int NAVIGATION_NONAV = 0x0001;
    public static final int NAVIGATION_DPAD = 0x0002;
    public static final int NAVIGATION_TRACKBALL = 0x0003;
    public static final int NAVIGATION_WHEEL = 0x0004;

    // Navigation hidden
    public static final int NAVHIDDEN_ANY = 0x0000;
    /**
     * The mask 0x0C covers both NO (0x04) and YES (0x08).
     */
    public static final int NAVHIDDEN_MASK = 0x000c;
    public static final int NAVHIDDEN_NO = 0x0004;
    public static final int NAVHIDDEN_YES = 0x0008;

    // Orientation
    public static final int ORIENTATION_ANY = 0x0000;
    public static final int ORIENTATION_PORTRAIT = 0x0001;
    public static final int ORIENTATION_LANDSCAPE = 0x0002;
    public static final int ORIENTATION_SQUARE = 0x0003;

    // Keyboard
    public static final int KEYBOARD_ANY = 0x0000;
    public static final int KEYBOARD_NOKEYS = 0x0001;
    public static final int KEYBOARD_QWERTY = 0x0002;
    public static final int KEYBOARD_12KEY = 0x0003;

    // Keyboard hidden
    public static final int KEYSHIDDEN_ANY = 0x0000;
    /**
     * KEYSHIDDEN_SOFT equals the mask 0x3 with both bits set, so masking cannot tell it apart from
     * NO and YES set together.
     */
    public static final int KEYSHIDDEN_MASK = 0x0003;
    public static final int KEYSHIDDEN_NO = 0x0001;
    public static final int KEYSHIDDEN_YES = 0x0002;
    public static final int KEYSHIDDEN_SOFT = 0x0003;

    // Screen size
    public static final int SCREENSIZE_ANY = 0x00;
    public static final int SCREENSIZE_SMALL = 0x01;
    public static final int SCREENSIZE_NORMAL = 0x02;
    public static final int SCREENSIZE_LARGE = 0x03;
    public static final int SCREENSIZE_XLARGE = 0x04;
    /**
     * SCREENSIZE_MASK takes the low nibble and SCREENLONG_MASK 0x30 takes the two bits above it,
     * so a size and a long value fit in one byte, for example LARGE | SCREENLONG_YES is 0x23.
     */
    public static final int SCREENSIZE_MASK = 0x0f;

    // Screen long
    public static final int SCREENLONG_ANY = 0x00;
    public static final int SCREENLONG_NO = 0x10;
    public static final int SCREENLONG_YES = 0x20;
    public static final int SCREENLONG_MASK = 0x30;

    // UI mode type
    public static final int UIMODE_TYPE_ANY = 0x00;
    public static final int UIMODE_TYPE_DESK = 0x02;
    public static final int UIMODE_TYPE_CAR = 0x03;
    public static final int UIMODE_TYPE_TELEVISION = 0x04;
    public static final int UIMODE_TYPE_APPLIANCE = 0x05;
    /**
     * The type takes the low nibble, so UIMODE_TYPE_DESK | UIMODE_NIGHT_YES gives 0x22.
     */
    public static final int UIMODE_TYPE_MASK = 0x0f;

    // UI mode night
    public static final int UIMODE_NIGHT_ANY = 0x00;
    /**
     * Night mode uses bits 0x30, above the UI mode type nibble.
     */
    public static final int UIMODE_NIGHT_NO = 0x10;
    public static final int UIMODE_NIGHT_YES = 0x20;
    public static final int UIMODE_NIGHT_MASK = 0x30;

    // Touch screen
    public static final int TOUCHSCREEN_ANY = 0x00;
    public static final int TOUCHSCREEN_NOTOUCH = 0x01;
    public static final int TOUCHSCREEN_STYLUS = 0x02;
    public static final int TOUCHSCREEN_FINGER = 0x03;


}
