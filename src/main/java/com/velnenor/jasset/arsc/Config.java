/*
 * Models a resource configuration: device qualifiers such as locale, screen size, density and
 * input state, held in final int and String fields. Instances come from three paths that all end
 * in the package-private constructor. CODEC reads or writes a binary record, valueOf parses a
 * dash-separated qualifier string through a small static cache, and Builder sets fields by hand.
 * The constructor derives mMask, one bit per qualifier that is set; equals checks it first, and
 * diff reuses its bit values for changed fields. isBetterThan ranks two candidates, with or
 * without a requested config, and toString writes qualifiers back in the order valueOf requires.
 */
package com.velnenor.jasset.arsc;

import android.text.TextUtils;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every qualifier field is final and set once in the constructor, so one instance can be handed to
 * many callers, which the parse cache and ANY rely on.
 */
public class Config implements Constants {

    /**
     * Upper bound on cached parses; once a put pushes the map past this count, the map drops one
     * entry.
     */
    private static final int CACHE_SIZE = 32;

    /**
     * Density that isBetterThan assumes for a candidate or request whose density is unset (0).
     */
    private static final int DEFAULT_DPI = 160;

    /**
     * Bits of inputFlags holding the keyboard-hidden state: 1 keysexposed, 2 keyshidden, 3
     * keyssoft, as valueOf sets them.
     */
    private static final int MASK_KEYSHIDDEN = 0x3;
    /**
     * Bits of screenLayout holding layout direction: 0x40 for ldltr and 0x80 for ldrtl.
     */
    private static final int MASK_LAYOUTDIR = 0xC0;
    /**
     * Bits of inputFlags holding the navigation-hidden state: 4 navexposed, 8 navhidden.
     */
    private static final int MASK_NAVHIDDEN = 0xC;

    /**
     * Maps an input string to its parsed Config. The default constructor keeps insertion order, so
     * eviction drops the string parsed longest ago, not the one read least recently. LinkedHashMap
     * is not thread-safe, so valueOf locks on this map for each access. This field must be
     * initialized before the static block at the end of the class, which calls valueOf.
     */
    private static LinkedHashMap<String, Config> sCache = new LinkedHashMap<String, Config>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Config> eldest) {
            // Runs after each put; returning true removes the eldest entry, so the map never holds
            // more than CACHE_SIZE entries after a put.
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Reads and writes the binary record: a leading int size counted from the record's start, then
     * fixed fields in the order below. decode and encode must keep the same field order and
     * padding, or records written by one will be misread by the other.
     */
    static final Codec<Config> CODEC = new Codec<Config>() {
        @Override
        public Config decode(InputBlock input) throws IOException {
            // base is kept so the read can finish at base + size, however many fields were
            // consumed.
            int base = input.getPos();
            int size = input.getInt();
            int mcc = input.getShort();
            int mnc = input.getShort();

            byte[] language = input.getBytes(2);
            // A zero first byte marks an absent language and yields null, which also keeps the
            // language bit out of mMask; the String constructor uses the platform default charset.
            String loc = language[0] != 0 ? new String(language, 0, 2) : null;
            byte[] region = input.getBytes(2);
            // Same rule as language: a zero first byte gives a null region.
            String ref = region[0] != 0 ? new String(region, 0, 2) : null;

            int orientation = input.getByte();
            int touchscreen = input.getByte();
            int density = input.getShort();
            int keyboard = input.getByte();
            int navigation = input.getByte();
            int inputFlags = input.getByte();
            // Padding byte, read and discarded; encode writes 0 in this slot.
            input.getByte();
            int screenWidth = input.getShort();
            int screenHeight = input.getShort();
            int sdkVersion = input.getShort();
            // Two padding bytes skipped; encode writes a zero short here.
            input.getShort();
            int screenLayout = input.getByte();
            int uiMode = input.getByte();
            int smallestScreenWidthDp = input.getShort();
            int screenWidthDp = input.getShort();
            int screenHeightDp = input.getShort();
            // Jumps to the record's end as its size declares, so a record carrying more trailing
            // fields than are read here is still fully consumed and the next read starts at the
            // following record.
            input.seek(base + size);

            // Decoded configs carry sdkVersionInferred false, so a stored SDK version counts in
            // equals like an explicit vN qualifier.
            return new Config(mcc, mnc, loc, ref, orientation, touchscreen,
                    density, keyboard, navigation, inputFlags, screenWidth,
                    screenHeight, sdkVersion, false, screenLayout, uiMode,
                    smallestScreenWidthDp, screenWidthDp, screenHeightDp);
        }

        @Override
        public void encode(Config value, OutputBlock output) throws IOException {
            // pos marks the record start so the size can be patched once the length is known.
            int pos = output.getPos();
            output.putInt(-1); // Size placeholder, patched once the body is written

            // Fields are written in exactly the order decode reads them.
            output.putShort(value.mcc);
            output.putShort(value.mnc);

            // Only a two-character language is written; null or any other length becomes two zero
            // bytes, which decode turns back into null. getBytes uses the platform default
            // charset.
            if (value.language != null && value.language.length() == 2) {
                output.putBytes(value.language.getBytes());
            } else {
                output.putBytes(new byte[] { 0, 0 });
            }

            // Region follows the same rule as language.
            if (value.region != null && value.region.length() == 2) {
                output.putBytes(value.region.getBytes());
            } else {
                output.putBytes(new byte[] { 0, 0 });
            }

            output.putByte(value.orientation);
            output.putByte(value.touchscreen);
            output.putShort(value.density);

            output.putByte(value.keyboard);
            output.putByte(value.navigation);
            output.putByte(value.inputFlags);
            // Padding byte matching the one decode skips.
            output.putByte(0);

            output.putShort(value.screenWidth);
            output.putShort(value.screenHeight);
            output.putShort(value.sdkVersion);
            // Padding short matching the two bytes decode skips.
            output.putShort(0);

            output.putByte(value.screenLayout);
            output.putByte(value.uiMode);

            output.putShort(value.smallestScreenWidthDp);
            output.putShort(value.screenWidthDp);
            output.putShort(value.screenHeightDp);

            // Seeks back to pos, overwrites the placeholder with the record length, then returns
            // to end so later writes follow this record. The length is measured from pos and so
            // includes the size int itself, matching decode's base + size.
            int end = output.getPos();
            output.seek(pos);
            output.putInt(end - pos);
            output.seek(end);
        }
    };

    /**
     * Config with every field unset, parsed from "any" in the static block at the end of the
     * class; the no-argument Builder starts from it.
     */
    public static final Config ANY;

    //
    // IMSI
    //

    public final int mcc;

    /**
     * Parsed from an mncN group; valueOf accepts that group only right after an mccN group, and
     * toString writes it only when mcc is non-zero.
     */
    public final int mnc;

    //
    // Locale
    //

    public final String language;

    /**
     * Two letters from an rXX group, stored without the r; valueOf accepts it only after a
     * language.
     */
    public final String region;

    //
    // Screen layout
    //

    public final int orientation;

    /**
     * 1 notouch, 2 stylus, 3 finger, 0 unset.
     */
    public final int touchscreen;

    /**
     * Dots per inch, 0 when unset and 0xFFFF for nodpi; named qualifiers map to fixed values, e.g.
     * hdpi to 240.
     */
    public final int density;

    //
    // Input type
    //

    public final int keyboard;

    /**
     * 1 nonav, 2 dpad, 3 trackball, 4 wheel, 0 unset.
     */
    public final int navigation;

    /**
     * Packs two states: MASK_KEYSHIDDEN bits for the keyboard and MASK_NAVHIDDEN bits for
     * navigation.
     */
    public final int inputFlags;

    //
    // Screen
    //

    public final int screenWidth;

    /**
     * Pixel size from a WxH group; it shares size bit 0x200 in mMask with the dp width and height.
     */
    public final int screenHeight;

    //
    // Version
    //

    public final int sdkVersion;

    /**
     * True when valueOf derived sdkVersion only from other qualifiers, without a vN group; equals
     * then tolerates a different SDK version. Decoding and Builder set it false.
     */
    public final boolean sdkVersionInferred;

    //
    // Misc
    //

    public final int screenLayout;

    /**
     * Low four bits hold the UI type (2 desk, 3 car, 4 television, 5 appliance in valueOf); bits
     * 0x30 hold night (0x20) or notnight (0x10).
     */
    public final int uiMode;

    /**
     * From an swNdp group; valueOf raises the implied SDK version to at least 13 when it is
     * present.
     */
    public final int smallestScreenWidthDp;

    /**
     * From a wNdp group, like screenHeightDp from hNdp; both count toward the shared size bit
     * 0x200.
     */
    public final int screenWidthDp;

    public final int screenHeightDp;

    /**
     * Bit set of the qualifiers present, computed once in the constructor from the fields; equals
     * compares it before anything else.
     */
    public final int mMask;

    /**
     * Substitutes ref for an unset (zero) value, e.g. ensure(0, 160) gives 160 and ensure(240,
     * 160) gives 240.
     */
    private int ensure(int value, int ref) {
        return value != 0 ? value : ref;
    }

    /**
     * Stores the values exactly as given, with no range checks; a value toString has no name for
     * surfaces only later, as an IllegalStateException there.
     */
    Config(int mcc, int mnc, String language, String region, int orientation,
            int touchscreen, int density, int keyboard, int navigation,
            int inputFlags, int screenWidth, int screenHeight, int sdkVersion,
            boolean sdkVersionInferred, int screenLayout, int uiMode,
            int smallestScreenWidthDp, int screenWidthDp, int screenHeightDp) {
        this.mcc = mcc;
        this.mnc = mnc;

        this.language = language;
        this.region = region;

        this.orientation = orientation;
        this.touchscreen = touchscreen;
        this.density = density;

        this.keyboard = keyboard;
        this.navigation = navigation;
        this.inputFlags = inputFlags;

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        this.sdkVersion = sdkVersion;
        this.sdkVersionInferred = sdkVersionInferred;

        this.screenLayout = screenLayout;
        this.uiMode = uiMode;

        this.smallestScreenWidthDp = smallestScreenWidthDp;
        this.screenWidthDp = screenWidthDp;
        this.screenHeightDp = screenHeightDp;

        // Bit set of the qualifiers that are present in this config
        int mask = 0;

        // Each set qualifier adds its bit, e.g. valueOf("en-land") sets 0x4 for language and 0x80
        // for orientation, giving 0x84.
        if (mcc != 0) {
            mask |= 0x1;
        }
        if (mnc != 0) {
            mask |= 0x2;
        }
        if (language != null) {
            mask |= 0x4;
        }
        if (orientation != 0) {
            mask |= 0x80;
        }
        if (touchscreen != 0) {
            mask |= 0x8;
        }
        if (density != 0) {
            mask |= 0x100;
        }
        if (keyboard != 0) {
            mask |= 0x10;
        }
        if (navigation != 0) {
            mask |= 0x40;
        }
        if (orientation != 0) {
            mask |= 0x80;
        }
        // Pixel and dp width and height share one bit, so any of the four being non-zero marks
        // screen size as present.
        if (screenWidth != 0 || screenHeight != 0 || screenWidthDp != 0 || screenHeightDp != 0) {
            mask |= 0x200;
        }
        if (sdkVersion != 0) {
            mask |= 0x400;
        }
        // The size and long bits of screenLayout count under 0x800, while the direction bits get
        // their own bit 0x4000 further down.
        if ((screenLayout & ~MASK_LAYOUTDIR) != 0) {
            mask |= 0x800;
        }
        if (smallestScreenWidthDp != 0) {
            mask |= 0x2000;
        }
        if (uiMode != 0) {
            mask |= 0x1000;
        }
        // Only the keys-hidden bits of inputFlags set a bit here; the navigation-hidden bits add
        // nothing to the mask.
        if ((inputFlags & MASK_KEYSHIDDEN) > 0) {
            mask |= 0x20;
        }
        if ((screenLayout & MASK_LAYOUTDIR) > 0) {
            mask |= 0x4000;
        }

        mMask = mask;
    }

    /**
     * Accepts code points whose Unicode category is a kind of letter or a letter number, so
     * non-ASCII letters pass too, while digits and punctuation do not.
     */
    private static boolean isAlphabetic(int c) {
        switch (Character.getType(c)) {
            case Character.LOWERCASE_LETTER:
            case Character.MODIFIER_LETTER:
            case Character.OTHER_LETTER:
            case Character.LETTER_NUMBER:
            case Character.TITLECASE_LETTER:
            case Character.UPPERCASE_LETTER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Parses a qualifier string such as "en-rUS-land-hdpi", returning the cached instance when the
     * same string was parsed before. Unknown or misplaced groups raise IllegalArgumentException; a
     * non-numeric number part, as in "mccX", raises NumberFormatException, itself an
     * IllegalArgumentException.
     */
    public static Config valueOf(String param) {
        Config config = null;

        if (param == null) {
            throw new IllegalArgumentException("Config string must not be null");
        }

        // Lookup and insert each lock the cache, but parsing runs outside the lock, so two threads
        // may parse the same string at once; the later put replaces an equal Config.
        synchronized (sCache) {
            config = sCache.get(param);
        }

        if (config == null) {
            int mcc = 0;
            int mnc = 0;

            String language = null;
            String region = null;

            int orientation = 0;
            int touchscreen = 0;
            int density = 0;

            int keyboard = 0;
            int navigation = 0;
            int inputFlags = 0;

            int screenWidth = 0;
            int screenHeight = 0;

            int sdkVersion = 0;

            // Stays true unless a vN group appears, marking sdkVersion as implied by other
            // qualifiers.
            boolean sdkVersionInferred = true;

            int screenLayout = 0;
            int uiMode = 0;
            int smallestScreenWidthDp = 0;
            int screenWidthDp = 0;
            int screenHeightDp = 0;

            // Limit -1 keeps empty groups, so "en--land", a trailing dash or the empty string
            // yields an empty group that is reported as a missing qualifier.
            String[] groups = param.split("-", -1);

            // Qualifiers must appear in their fixed order; step tracks the last one seen
            int step = 0;
            // Each branch tests step against its qualifier's position, so a group is accepted only
            // if no later-ordered qualifier came before; a match moves step just past that
            // position. E.g. in "land-en", land sets step 11, then en fails step <= 2 and every
            // other branch, ending as an illegal qualifier.
            for (String group : groups) {
                // mcc must be the very first group and mnc must follow it directly, because these
                // two branches test step for equality rather than with <=.
                if (step == 0 && group.startsWith("mcc")) {
                    mcc = Integer.valueOf(group.substring(3));
                    step = 1;
                } else if (step == 1 && group.startsWith("mnc")) {
                    // Reached only when step is exactly 1; "mnc26" on its own matches no branch
                    // and is rejected as illegal.
                    mnc = Integer.valueOf(group.substring(3));
                    step = 2;
                } else if (step <= 2 && group.length() == 2
                        && isAlphabetic(group.charAt(0))
                        && isAlphabetic(group.charAt(1))) {
                    // Any two letters qualify and are stored as written, e.g. "en" or "EN".
                    language = group;
                    step = 3;
                } else if (step <= 3 && group.startsWith("r")
                        && group.length() == 3 && language != null
                        && isAlphabetic(group.charAt(1))
                        && isAlphabetic(group.charAt(2))) {
                    // Stored without the leading r, e.g. "rUS" gives "US"; an rXX group with no
                    // language before it matches no branch and is rejected.
                    region = group.substring(1);
                    step = 4;
                } else if (step <= 4 && group.equals("ldrtl")) {
                    screenLayout |= 0x80;
                    // Math.max lets each qualifier only raise the implied version, never lower it;
                    // layout direction implies at least 17.
                    sdkVersion = Math.max(sdkVersion, 17);
                    step = 5;
                } else if (step <= 4 && group.equals("ldltr")) {
                    screenLayout |= 0x40;
                    sdkVersion = Math.max(sdkVersion, 17);
                    step = 5;
                } else if (step <= 5 && group.startsWith("sw")
                        && group.endsWith("dp")) {
                    // The number sits between "sw" and "dp", e.g. "sw600dp" gives 600.
                    smallestScreenWidthDp = Integer.valueOf(group.substring(
                            2, group.length() - 2));
                    sdkVersion = Math.max(sdkVersion, 13);
                    step = 6;
                } else if (step <= 6 && group.startsWith("w")
                        && group.endsWith("dp")) {
                    // An sw group never lands here, since it does not start with w; "w720dp" gives
                    // 720.
                    screenWidthDp = Integer.valueOf(group.substring(1,
                            group.length() - 2));
                    sdkVersion = Math.max(sdkVersion, 13);
                    step = 7;
                } else if (step <= 7 && group.startsWith("h")
                        && group.endsWith("dp")) {
                    screenHeightDp = Integer.valueOf(group.substring(1,
                            group.length() - 2));
                    sdkVersion = Math.max(sdkVersion, 13);
                    step = 8;
                } else if (step <= 8 && group.equals("small")) {
                    // Sizes are exclusive codes in the low four bits (1 small up to 4 xlarge), not
                    // flags; only one can be accepted, so ORing into the zero field stores the
                    // code.
                    screenLayout |= 0x1;
                    sdkVersion = Math.max(sdkVersion, 4);
                    step = 9;
                } else if (step <= 8 && group.equals("normal")) {
                    screenLayout |= 0x2;
                    sdkVersion = Math.max(sdkVersion, 4);
                    step = 9;
                } else if (step <= 8 && group.equals("large")) {
                    screenLayout |= 0x3;
                    sdkVersion = Math.max(sdkVersion, 4);
                    step = 9;
                } else if (step <= 8 && group.equals("xlarge")) {
                    screenLayout |= 0x4;
                    // xlarge implies SDK 9, while the other sizes imply 4.
                    sdkVersion = Math.max(sdkVersion, 9);
                    step = 9;
                } else if (step <= 9 && group.equals("long")) {
                    // long and notlong use bits 0x20 and 0x10, apart from the size code.
                    screenLayout |= 0x20;
                    sdkVersion = Math.max(sdkVersion, 4);
                    step = 10;
                } else if (step <= 9 && group.equals("notlong")) {
                    screenLayout |= 0x10;
                    sdkVersion = Math.max(sdkVersion, 4);
                    step = 10;
                } else if (step <= 10 && group.equals("port")) {
                    // Orientation codes: 1 port, 2 land, 3 square.
                    orientation |= 1;
                    step = 11;
                } else if (step <= 10 && group.equals("land")) {
                    orientation |= 2;
                    step = 11;
                } else if (step <= 10 && group.equals("square")) {
                    orientation |= 3;
                    step = 11;
                } else if (step <= 11 && group.equals("car")) {
                    // UI type codes go in the low four bits of uiMode; car and desk imply SDK 8,
                    // television 13, appliance 18.
                    uiMode |= 0x3;
                    sdkVersion = Math.max(sdkVersion, 8);
                    step = 12;
                } else if (step <= 11 && group.equals("desk")) {
                    uiMode |= 0x2;
                    sdkVersion = Math.max(sdkVersion, 8);
                    step = 12;
                } else if (step <= 11 && group.equals("television")) {
                    uiMode |= 0x4;
                    sdkVersion = Math.max(sdkVersion, 13);
                    step = 12;
                } else if (step <= 11 && group.equals("appliance")) {
                    uiMode |= 0x5;
                    sdkVersion = Math.max(sdkVersion, 18);
                    step = 12;
                } else if (step <= 12 && group.equals("night")) {
                    // Night state sits above the UI type bits, so "car-night" gives uiMode 0x23.
                    uiMode |= 0x20;
                    sdkVersion = Math.max(sdkVersion, 8);
                    step = 13;
                } else if (step <= 12 && group.equals("notnight")) {
                    uiMode |= 0x10;
                    sdkVersion = Math.max(sdkVersion, 8);
                    step = 13;
                } else if (step <= 13 && group.equals("nodpi")) {
                    // nodpi stores 0xFFFF, which toString maps back to "nodpi".
                    density = 0xFFFF;
                    step = 14;
                } else if (step <= 13 && group.equals("ldpi")) {
                    density = 120;
                    step = 14;
                } else if (step <= 13 && group.equals("mdpi")) {
                    density = 160;
                    step = 14;
                } else if (step <= 13 && group.equals("hdpi")) {
                    density = 240;
                    step = 14;
                } else if (step <= 13 && group.equals("xhdpi")) {
                    density = 320;
                    sdkVersion = Math.max(sdkVersion, 8);
                    step = 14;
                } else if (step <= 13 && group.equals("xxhdpi")) {
                    density = 480;
                    sdkVersion = Math.max(sdkVersion, 14);
                    step = 14;
                } else if (step <= 13 && group.equals("tvdpi")) {
                    density = 213;
                    sdkVersion = Math.max(sdkVersion, 13);
                    step = 14;
                } else if (step <= 13 && group.endsWith("dpi")) {
                    // Any other group ending in dpi is read as a number, e.g. "400dpi" gives 400;
                    // a non-numeric prefix such as "xdpi" throws NumberFormatException.
                    density = Integer.valueOf(group.substring(0,
                            group.length() - 3));
                    step = 14;
                } else if (step <= 14 && group.equals("notouch")) {
                    // Touch codes: 1 notouch, 2 stylus, 3 finger.
                    touchscreen = 1;
                    step = 15;
                } else if (step <= 14 && group.equals("stylus")) {
                    touchscreen = 2;
                    step = 15;
                } else if (step <= 14 && group.equals("finger")) {
                    touchscreen = 3;
                    step = 15;
                } else if (step <= 15 && group.equals("keysexposed")) {
                    // Keyboard-hidden state occupies the MASK_KEYSHIDDEN bits; keyssoft is 3, both
                    // bits.
                    inputFlags |= 0x1;
                    step = 16;
                } else if (step <= 15 && group.equals("keyshidden")) {
                    inputFlags |= 0x2;
                    step = 16;
                } else if (step <= 15 && group.equals("keyssoft")) {
                    inputFlags |= 0x3;
                    step = 16;
                } else if (step <= 16 && group.equals("nokeys")) {
                    // Keyboard codes: 1 nokeys, 2 qwerty, 3 12key.
                    keyboard = 1;
                    step = 17;
                } else if (step <= 16 && group.equals("qwerty")) {
                    keyboard = 2;
                    step = 17;
                } else if (step <= 16 && group.equals("12key")) {
                    keyboard = 3;
                    step = 17;
                } else if (step <= 17 && group.equals("navexposed")) {
                    // Navigation-hidden state uses 4 or 8, leaving the keyboard-hidden bits
                    // intact.
                    inputFlags |= 0x4;
                    step = 18;
                } else if (step <= 17 && group.equals("navhidden")) {
                    inputFlags |= 0x8;
                    step = 18;
                } else if (step <= 18 && group.equals("nonav")) {
                    // Navigation codes: 1 nonav, 2 dpad, 3 trackball, 4 wheel.
                    navigation |= 1;
                    step = 19;
                } else if (step <= 18 && group.equals("dpad")) {
                    navigation |= 2;
                    step = 19;
                } else if (step <= 18 && group.equals("trackball")) {
                    navigation |= 3;
                    step = 19;
                } else if (step <= 18 && group.equals("wheel")) {
                    navigation |= 4;
                    step = 19;
                } else if (step <= 19 && group.contains("x")) {
                    // Splits at the first x, so "480x320" gives width 480 and height 320; a side
                    // that is not a number throws NumberFormatException.
                    int pos = group.indexOf('x');

                    screenWidth = Integer.valueOf(group.substring(0, pos));
                    screenHeight = Integer.valueOf(group.substring(pos + 1));

                    step = 20;
                } else if (step <= 20 && group.startsWith("v")) {
                    // An explicit version can only raise the implied one: "ldrtl-v14" ends with
                    // sdkVersion 17, now marked not inferred.
                    sdkVersion = Math.max(sdkVersion,
                            Integer.valueOf(group.substring(1)));
                    sdkVersionInferred = false;
                    step = 21;
                } else if (group.isEmpty()) {
                    // Reached for empty groups from leading, trailing or doubled dashes, and for
                    // an empty input string.
                    throw new IllegalArgumentException("Missing qualifier");
                } else {
                    // "any" is accepted in any position and changes nothing, so valueOf("any")
                    // yields all fields unset with sdkVersionInferred true.
                    if (!group.equals("any")) {
                        throw new IllegalArgumentException(
                                "Illegal qualifier: " + group);
                    }
                }
            }

            config = new Config(mcc, mnc, language, region, orientation,
                    touchscreen, density, keyboard, navigation, inputFlags,
                    screenWidth, screenHeight, sdkVersion, sdkVersionInferred,
                    screenLayout, uiMode, smallestScreenWidthDp, screenWidthDp,
                    screenHeightDp);

            synchronized (sCache) {
                // Keyed by the exact input string, so differently spelled inputs for equal
                // configs, such as "any" and "any-any", take separate slots.
                sCache.put(param, config);
            }
        }

        return config;
    }

    /**
     * Returns a bit set of differing qualifiers, using mMask's bit values; e.g. "en-hdpi" against
     * "fr-mdpi" gives 0x104. Several fields share a bit: language and region both set 0x4, and
     * pixel and dp width and height all set 0x200. sdkVersionInferred is not compared.
     */
    public int diff(Config that) {
        if (null == that) {
            throw new IllegalArgumentException("Config must not be null");
        }

        int diff = 0;

        if (mcc != that.mcc) {
            diff |= 0x1;
        }
        if (mnc != that.mnc) {
            diff |= 0x2;
        }
        if (!TextUtils.equals(language, that.language)) {
            diff |= 0x4;
        }
        if (!TextUtils.equals(region, that.region)) {
            diff |= 0x4;
        }
        if (density != that.density) {
            diff |= 0x100;
        }
        if (touchscreen != that.touchscreen) {
            diff |= 0x8;
        }
        // The low four bits hold both the keyboard and navigation hidden states, and a change in
        // either reports 0x20.
        if (((inputFlags ^ that.inputFlags) & 0xF) != 0) {
            diff |= 0x20;
        }
        if (keyboard != that.keyboard) {
            diff |= 0x10;
        }
        if (navigation != that.navigation) {
            diff |= 0x40;
        }
        if (screenHeight != that.screenHeight) {
            diff |= 0x200;
        }
        if (screenWidth != that.screenWidth) {
            diff |= 0x200;
        }
        if (sdkVersion != that.sdkVersion) {
            diff |= 0x400;
        }
        // Direction and the other layout bits are compared separately so each maps to its own bit.
        if ((screenLayout & MASK_LAYOUTDIR) != (that.screenLayout & MASK_LAYOUTDIR)) {
            diff |= 0x4000;
        }
        if ((screenLayout & ~MASK_LAYOUTDIR) != (that.screenLayout & ~MASK_LAYOUTDIR)) {
            diff |= 0x800;
        }
        if (uiMode != that.uiMode) {
            diff |= 0x1000;
        }
        if (smallestScreenWidthDp != that.smallestScreenWidthDp) {
            diff |= 0x2000;
        }
        if (screenWidthDp != that.screenWidthDp) {
            diff |= 0x200;
        }
        if (screenHeightDp != that.screenHeightDp) {
            diff |= 0x200;
        }

        return diff;
    }

    /**
     * Compares every qualifier field, with the derived mMask checked first as a quick reject.
     */
    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Config)) {
            return false;
        }
        Config config = (Config) that;

        // mMask has 0x400 whenever sdkVersion is non-zero, so a config with a version never equals
        // one without, even when the version was inferred; the tolerance for inferred versions
        // further down applies only when both versions are non-zero.
        if (config.mMask != mMask) {
            return false;
        }
        if (config.density != density) {
            return false;
        }
        if (config.inputFlags != inputFlags) {
            return false;
        }
        if (config.keyboard != keyboard) {
            return false;
        }
        if (!TextUtils.equals(config.language, language)) {
            return false;
        }
        if (config.mcc != mcc) {
            return false;
        }
        if (config.mnc != mnc) {
            return false;
        }
        if (config.navigation != navigation) {
            return false;
        }
        if (config.orientation != orientation) {
            return false;
        }
        if (!TextUtils.equals(config.region, region)) {
            return false;
        }
        if (config.screenHeight != screenHeight) {
            return false;
        }
        if (config.screenHeightDp != screenHeightDp) {
            return false;
        }
        if (config.screenLayout != screenLayout) {
            return false;
        }
        if (config.screenWidth != screenWidth) {
            return false;
        }
        if (config.screenWidthDp != screenWidthDp) {
            return false;
        }
        // E.g. valueOf("sw600dp"), with 13 inferred, equals a decoded sw600dp config carrying 14,
        // while two decoded configs with 13 and 14 are unequal.
        if (config.sdkVersion != sdkVersion) {
            // An inferred SDK version does not count as a difference
            if (!config.sdkVersionInferred && !sdkVersionInferred) {
                return false;
            }
        }
        if (config.smallestScreenWidthDp != smallestScreenWidthDp) {
            return false;
        }
        if (config.touchscreen != touchscreen) {
            return false;
        }
        if (config.uiMode != uiMode) {
            return false;
        }

        return true;
    }

    public int getMask() {
        return mMask;
    }

    /**
     * Hashes the fields equals compares, except sdkVersion, which equals may overlook for inferred
     * versions; leaving it out keeps configs that equals accepts at the same hash.
     */
    @Override
    public int hashCode() {
        int hash = 17;

        hash = 31 * hash + density;
        hash = 31 * hash + inputFlags;
        hash = 31 * hash + keyboard;
        hash = 31 * hash + (language != null ? language.hashCode() : 0);
        hash = 31 * hash + mcc;
        hash = 31 * hash + mnc;
        hash = 31 * hash + navigation;
        hash = 31 * hash + orientation;
        hash = 31 * hash + (region != null ? region.hashCode() : 0);
        hash = 31 * hash + screenHeight;
        hash = 31 * hash + screenHeightDp;
        hash = 31 * hash + screenLayout;
        hash = 31 * hash + screenWidth;
        hash = 31 * hash + screenWidthDp;
        hash = 31 * hash + smallestScreenWidthDp;
        hash = 31 * hash + touchscreen;
        hash = 31 * hash + uiMode;

        return hash;
    }

    /**
     * True only when every qualifier field is zero or null; sdkVersionInferred is not consulted,
     * so ANY and a built copy of ANY both return true.
     */
    public boolean isAny() {
        if (mcc != 0) {
            return false;
        }
        if (mnc != 0) {
            return false;
        }
        if (language != null) {
            return false;
        }
        if (region != null) {
            return false;
        }
        if (orientation != 0) {
            return false;
        }
        if (touchscreen != 0) {
            return false;
        }
        if (density != 0) {
            return false;
        }
        if (keyboard != 0) {
            return false;
        }
        if (navigation != 0) {
            return false;
        }
        if (inputFlags != 0) {
            return false;
        }
        if (screenWidth != 0) {
            return false;
        }
        if (screenHeight != 0) {
            return false;
        }
        if (sdkVersion != 0) {
            return false;
        }
        if (screenLayout != 0) {
            return false;
        }
        if (uiMode != 0) {
            return false;
        }
        if (smallestScreenWidthDp != 0) {
            return false;
        }
        if (screenWidthDp != 0) {
            return false;
        }
        if (screenHeightDp != 0) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether this config should be preferred over other. With a request, qualifiers are
     * checked in precedence order and the first one that differs and matters for the request
     * decides. Without one, the first differing qualifier set in only one config decides for the
     * config that sets it. false means other wins or nothing decided, so for identical configs
     * each call returns false.
     */
    public boolean isBetterThan(Config other, Config requested) {
        if (null == other) {
            throw new IllegalArgumentException("Opponent must not be null");
        }

        if (requested != null) {
            // For presence-style qualifiers in this branch, when the two differ and the request
            // sets the qualifier, the config with a value wins over the one left unset.
            if (mcc != other.mcc && requested.mcc != 0) {
                return mcc != 0;
            }

            if (mnc != other.mnc && requested.mnc != 0) {
                return mnc != 0;
            }

            if (!TextUtils.equals(language, other.language) && requested.language != null) {
                return language != null;
            }

            if (!TextUtils.equals(region, other.region) && requested.region != null) {
                return region != null;
            }

            if (((screenLayout ^ other.screenLayout) & MASK_LAYOUTDIR) != 0
                    && (requested.screenLayout & MASK_LAYOUTDIR) != 0) {
                // Between two set directions the larger code wins, so ldrtl (0x80) beats ldltr
                // (0x40).
                return (screenLayout & MASK_LAYOUTDIR) > (other.screenLayout & MASK_LAYOUTDIR);
            }

            // Checked even when the request leaves smallest width at 0. A candidate over the
            // requested width loses to one that is not; otherwise the larger wins. E.g. with a
            // request of 600, 720 loses to 320, while 480 beats 320.
            if (smallestScreenWidthDp != other.smallestScreenWidthDp) {
                boolean over = smallestScreenWidthDp > requested.smallestScreenWidthDp;
                boolean otherOver = other.smallestScreenWidthDp > requested.smallestScreenWidthDp;
                if (over != otherOver) {
                    return otherOver;
                }
                return smallestScreenWidthDp > other.smallestScreenWidthDp;
            }

            // Sums how far each candidate's dp width and height fall short of the request,
            // counting only dimensions the request sets; the smaller sum wins. E.g. a request of
            // w800 gives 80 for w720 and 200 for w600, so w720 wins. A dimension above the request
            // adds a negative term.
            int sizeDiff1 = 0;
            int sizeDiff2 = 0;

            if (requested.screenWidthDp != 0) {
                sizeDiff1 += requested.screenWidthDp - screenWidthDp;
                sizeDiff2 += requested.screenWidthDp - other.screenWidthDp;
            }

            if (requested.screenHeightDp != 0) {
                sizeDiff1 += requested.screenHeightDp - screenHeightDp;
                sizeDiff2 += requested.screenHeightDp - other.screenHeightDp;
            }

            if (sizeDiff1 != sizeDiff2) {
                return sizeDiff1 < sizeDiff2;
            }

            if (((screenLayout ^ other.screenLayout) & 0xF) != 0
                    && (requested.screenLayout & 0xF) != 0) {
                int myLayoutSize = screenLayout & 0xF;
                int otherLayoutSize = other.screenLayout & 0xF;

                // An undefined size counts as normal when at least normal is requested
                if ((requested.screenLayout & 0xF) >= 0x2) {
                    // E.g. a request for large treats an unset size as normal; against a normal
                    // candidate the two then tie, and the one that actually names a size wins.
                    myLayoutSize = ensure(myLayoutSize, 0x2);
                    otherLayoutSize = ensure(otherLayoutSize, 0x2);
                }

                if (myLayoutSize == otherLayoutSize) {
                    return (screenLayout & 0xF) != 0;
                } else {
                    // Otherwise the larger size wins, e.g. large (3) over normal (2).
                    return myLayoutSize > otherLayoutSize;
                }
            }

            if (((screenLayout ^ other.screenLayout) & 0x30) != 0
                    && (requested.screenLayout & 0x30) != 0) {

                // The config that names long or notlong wins when the request names one.
                return (screenLayout & 0x30) != 0;
            }

            if (orientation != other.orientation && requested.orientation != 0) {
                return orientation != 0;
            }

            // UI type and night state are each judged by presence, only when the request sets
            // them.
            if (((uiMode ^ other.uiMode) & 0xF) != 0 && (requested.uiMode & 0xF) != 0) {
                return (uiMode & 0xF) != 0;
            }

            if (((uiMode ^ other.uiMode) & 0x30) != 0
                    && (requested.uiMode & 0x30) != 0) {
                return (uiMode & 0x30) != 0;
            }

            // Runs whenever densities differ, even if the request has none; an unset density on
            // either side counts as DEFAULT_DPI.
            if (density != other.density) {
                int thisDensity = ensure(density, DEFAULT_DPI);
                int otherDensity = ensure(other.density, DEFAULT_DPI);

                int requestedDensity = ensure(requested.density, DEFAULT_DPI);

                int bottom = Math.min(thisDensity, otherDensity);
                int top = Math.max(thisDensity, otherDensity);

                // When the request is at or above both, the higher density is the closest and
                // wins; e.g. a request of 480 picks 320 over 240.
                if (requestedDensity >= top) {
                    return thisDensity > otherDensity;
                }

                // Both densities are at or above the request. The lower one wins outright.
                if (bottom >= requestedDensity) {
                    // if both are above, use the smaller
                    return thisDensity < otherDensity;
                }
                // The request falls between the two. The lower one wins only when it is close
                // enough to the request; otherwise the higher density wins. For example, a
                // request of 200 picks 240 over 160.
                if (((bottom * 2) - requestedDensity) * top > requestedDensity * requestedDensity) {
                    // E.g. with 160 and 320 and a request of 170, (2*160-170)*320 = 48000 exceeds
                    // 170*170 = 28900, so 160 wins.
                    return thisDensity < otherDensity;
                }
                return thisDensity > otherDensity;
            }

            if (touchscreen != other.touchscreen && requested.touchscreen != 0) {
                return touchscreen != 0;
            }

            {
                // Keys-hidden state: a candidate without one loses, one with a state beats one
                // without, and between two states the one equal to the request wins; if neither
                // matches, the check falls through to keyboard.
                int keys = (inputFlags & MASK_KEYSHIDDEN);
                int oKeys = (other.inputFlags & MASK_KEYSHIDDEN);
                int rKeys = (requested.inputFlags & MASK_KEYSHIDDEN);

                if (keys != oKeys && rKeys != 0) {
                    if (keys == 0) {
                        return false;
                    } else if (oKeys == 0) {
                        return true;
                    } else {
                        if (rKeys == keys) {
                            return true;
                        } else if (rKeys == oKeys) {
                            return false;
                        }
                    }
                }
            }

            if (keyboard != other.keyboard && requested.keyboard != 0) {
                return keyboard != 0;
            }

            if (navigation != other.navigation && requested.navigation != 0) {
                return navigation != 0;
            }

            // Same shortfall sum as for dp sizes, now over pixel width and height.
            sizeDiff1 = 0;
            sizeDiff2 = 0;

            if (requested.screenWidth != 0) {
                sizeDiff1 += requested.screenWidth - screenWidth;
                sizeDiff2 += requested.screenWidth - other.screenWidth;
            }

            if (requested.screenHeight != 0) {
                sizeDiff1 += requested.screenHeight - screenHeight;
                sizeDiff2 += requested.screenHeight - other.screenHeight;
            }
            if (sizeDiff1 != sizeDiff2) {
                return sizeDiff1 < sizeDiff2;
            }

            if (sdkVersion != other.sdkVersion && requested.sdkVersion != 0) {
                // The higher SDK version wins when the request sets one.
                return sdkVersion > other.sdkVersion;
            }

            // No qualifier decided, so this is not better than other.
            return false;
        }

        // Without a requested config, the more specific config wins
        if (mcc != other.mcc) {
            // When both set different values, neither wins here and the check moves on; every
            // qualifier below follows this rule.
            if (mcc == 0) {
                return false;
            } else if (other.mcc == 0) {
                return true;
            }
        }

        if (mnc != other.mnc) {
            if (mnc == 0) {
                return false;
            } else if (other.mnc == 0) {
                return true;
            }
        }

        // Language presence decides first, then region presence. When neither decides, the check
        // falls through to layout direction.
        if (!TextUtils.equals(language, other.language)) {
            if (language == null) {
                return false;
            } else if (other.language == null) {
                return true;
            }
        }

        if (!TextUtils.equals(region, other.region)) {
            if (region == null) {
                return false;
            } else if (other.region == null) {
                return true;
            }
        }

        if (((screenLayout ^ other.screenLayout) & MASK_LAYOUTDIR) != 0) {
            if ((screenLayout & MASK_LAYOUTDIR) == 0) {
                return false;
            } else if ((other.screenLayout & MASK_LAYOUTDIR) == 0) {
                return true;
            }
        }

        if (smallestScreenWidthDp != other.smallestScreenWidthDp) {
            if (smallestScreenWidthDp == 0) {
                return false;
            } else if (other.smallestScreenWidthDp == 0) {
                return true;
            }
        }

        if (screenWidthDp != other.screenWidthDp) {
            if (screenWidthDp == 0) {
                return false;
            } else if (other.screenWidthDp == 0) {
                return true;
            }
        }

        if (screenHeightDp != other.screenHeightDp) {
            if (screenHeightDp == 0) {
                return false;
            } else if (other.screenHeightDp == 0) {
                return true;
            }
        }

        if (((screenLayout ^ other.screenLayout) & 0xF) != 0) {
            if ((screenLayout & 0xF) == 0) {
                return false;
            } else if ((other.screenLayout & 0xF) == 0) {
                return true;
            }
        }

        if (((screenLayout ^ other.screenLayout) & 0x30) != 0) {
            if ((screenLayout & 0x30) == 0) {
                return false;
            } else if ((other.screenLayout & 0x30) == 0) {
                return true;
            }
        }

        if (orientation != other.orientation) {
            if (orientation == 0) {
                return false;
            } else if (other.orientation == 0) {
                return true;
            }
        }

        if (((uiMode ^ other.uiMode) & 0xF) != 0) {
            if ((uiMode & 0xF) == 0) {
                return false;
            } else if ((other.uiMode & 0xF) == 0) {
                return true;
            }
        }

        if (((uiMode ^ other.uiMode) & 0x30) != 0) {
            if ((uiMode & 0x30) == 0) {
                return false;
            } else if ((other.uiMode & 0x30) == 0) {
                return true;
            }
        }

        if (touchscreen != other.touchscreen) {
            if (touchscreen == 0) {
                return false;
            } else if (other.touchscreen == 0) {
                return true;
            }
        }

        {
            // Keys-hidden and navigation-hidden states are compared as separate fields here, each
            // by presence only.
            int keys = inputFlags & MASK_KEYSHIDDEN;
            int oKeys = other.inputFlags & MASK_KEYSHIDDEN;
            if (keys != oKeys) {
                if (keys == 0) {
                    return false;
                } else if (oKeys == 0) {
                    return true;
                }
            }
        }

        {
            int keys = inputFlags & MASK_NAVHIDDEN;
            int oKeys = other.inputFlags & MASK_NAVHIDDEN;
            if (keys != oKeys) {
                if (keys == 0) {
                    return false;
                } else if (oKeys == 0) {
                    return true;
                }
            }
        }

        if (keyboard != other.keyboard) {
            if (keyboard == 0) {
                return false;
            } else if (other.keyboard == 0) {
                return true;
            }
        }

        if (navigation != other.navigation) {
            if (navigation == 0) {
                return false;
            } else if (other.navigation == 0) {
                return true;
            }
        }

        // Pixel width and height are judged by presence only, never by closeness, since no request
        // is given.
        if (screenWidth != other.screenWidth) {
            if (screenWidth == 0) {
                return false;
            } else if (other.screenWidth == 0) {
                return true;
            }
        }

        if (screenHeight != other.screenHeight) {
            if (screenHeight == 0) {
                return false;
            } else if (other.screenHeight == 0) {
                return true;
            }
        }

        if (sdkVersion != other.sdkVersion) {
            if (sdkVersion == 0) {
                return false;
            } else if (other.sdkVersion == 0) {
                return true;
            }
        }

        // Neither config is more specific in any qualifier.
        return false;
    }

    /**
     * Writes each set qualifier with a leading dash in the order valueOf expects, then drops the
     * first dash; nothing set gives "any". E.g. valueOf("sw600dp").toString() is "sw600dp-v13",
     * because an inferred version is written like an explicit one.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // mnc is written only with mcc, and region only with language, because valueOf accepts
        // each only after its partner.
        if (mcc != 0) {
            builder.append("-mcc" + mcc);
            if (mnc != 0) {
                builder.append("-mnc" + mnc);
            }
        }

        if (language != null) {
            builder.append("-" + language);
            if (region != null) {
                builder.append("-r" + region);
            }
        }

        // Layout direction is the first screen qualifier, matching its step in valueOf; both
        // direction bits set has no name and throws.
        switch (screenLayout & MASK_LAYOUTDIR) {
            case 0:
                break;
            case 0x40:
                builder.append("-ldltr");
                break;
            case 0x80:
                builder.append("-ldrtl");
                break;
            default:
                throw new IllegalStateException("Unknown layout dir: "
                        + (screenLayout & MASK_LAYOUTDIR));
        }

        if (smallestScreenWidthDp > 0) {
            builder.append("-sw" + smallestScreenWidthDp + "dp");
        }

        if (screenWidthDp > 0) {
            builder.append("-w" + screenWidthDp + "dp");
        }

        if (screenHeightDp > 0) {
            builder.append("-h" + screenHeightDp + "dp");
        }

        switch (screenLayout & 0xF) {
            case 0:
                break;
            case 1:
                builder.append("-small");
                break;
            case 2:
                builder.append("-normal");
                break;
            case 3:
                builder.append("-large");
                break;
            case 4:
                builder.append("-xlarge");
                break;
            default:
                // Unnamed codes throw IllegalStateException here and in the switches below, except
                // density, which writes any unnamed value as a number.
                throw new IllegalStateException("Unknown screen size: "
                        + (screenLayout & 0xF));
        }

        switch (screenLayout & 0x30) {
            case 0:
                break;
            case 0x10:
                builder.append("-notlong");
                break;
            case 0x20:
                builder.append("-long");
                break;
            default:
                throw new IllegalStateException("Unknown screen long state: "
                        + (screenLayout & 0x30));
        }

        switch (orientation) {
            case 0:
                break;
            case 1:
                builder.append("-port");
                break;
            case 2:
                builder.append("-land");
                break;
            case 3:
                builder.append("-square");
                break;
            default:
                throw new IllegalStateException("Unknown orientation: "
                        + orientation);
        }

        switch (uiMode & 0xF) {
            case 0:
                break;
            case 2:
                builder.append("-desk");
                break;
            case 3:
                builder.append("-car");
                break;
            case 4:
                builder.append("-television");
                break;
            case 5:
                builder.append("-appliance");
                break;
            case 6:
                builder.append("-watch");
                break;
            case 7:
                builder.append("-vrheadset");
                break;
            default:
                throw new IllegalStateException("Unknown UI mode: "
                        + (uiMode & 0xF));
        }

        switch (uiMode & 0x30) {
            case 0x10:
                builder.append("-notnight");
                break;
            case 0x20:
                builder.append("-night");
                break;
            case 0:
                break;
            default:
                throw new IllegalStateException("Unknown night mode: "
                        + (uiMode & 0x30));
        }

        switch (density) {
            case 0:
                break;
            case 120:
                builder.append("-ldpi");
                break;
            case 160:
                builder.append("-mdpi");
                break;
            case 213:
                builder.append("-tvdpi");
                break;
            case 240:
                builder.append("-hdpi");
                break;
            case 320:
                builder.append("-xhdpi");
                break;
            case 480:
                builder.append("-xxhdpi");
                break;
            case 0xFFFF:
                builder.append("-nodpi");
                break;
            default:
                // E.g. 400 gives "-400dpi", which valueOf reads back through its generic dpi
                // branch.
                builder.append("-").append(density).append("dpi");
                break;
        }

        switch (touchscreen) {
            case 0:
                break;
            case 1:
                builder.append("-notouch");
                break;
            case 2:
                builder.append("-stylus");
                break;
            case 3:
                builder.append("-finger");
                break;
            default:
                throw new IllegalStateException("Unknown touch support: "
                        + touchscreen);
        }

        switch (inputFlags & MASK_KEYSHIDDEN) {
            case 0:
                break;
            case 1:
                builder.append("-keysexposed");
                break;
            case 2:
                builder.append("-keyshidden");
                break;
            case 3:
                builder.append("-keyssoft");
                break;
            default:
                throw new IllegalStateException("Unknown keyboard state: "
                        + (inputFlags & MASK_KEYSHIDDEN));
        }

        switch (keyboard) {
            case 0:
                break;
            case 1:
                builder.append("-nokeys");
                break;
            case 2:
                builder.append("-qwerty");
                break;
            case 3:
                builder.append("-12key");
                break;
            default:
                throw new IllegalStateException("Unknown keyboard support: "
                        + keyboard);
        }

        switch (inputFlags & MASK_NAVHIDDEN) {
            case 0:
                break;
            case 4:
                builder.append("-navexposed");
                break;
            case 8:
                builder.append("-navhidden");
                break;
            default:
                throw new IllegalStateException("Unknown navigation state: "
                        + (inputFlags & MASK_NAVHIDDEN));
        }

        switch (navigation) {
            case 0:
                break;
            case 1:
                builder.append("-nonav");
                break;
            case 2:
                builder.append("-dpad");
                break;
            case 3:
                builder.append("-trackball");
                break;
            case 4:
                builder.append("-wheel");
                break;
            default:
                throw new IllegalStateException("Unknown navigation support: "
                        + navigation);
        }

        if (screenWidth > 0 || screenHeight > 0) {
            // Written when either side is set, so width 480 with height 0 gives "480x0".
            builder.append("-" + screenWidth + "x" + screenHeight);
        }

        if (sdkVersion > 0) {
            // Written for inferred versions too, so reparsing the output yields an explicit
            // version.
            builder.append("-v" + sdkVersion);
        }

        // A zero-length builder counts as empty; otherwise substring(1) removes the leading dash.
        return TextUtils.isEmpty(builder) ? "any" : builder.toString()
                .substring(1);
    }

    /**
     * Mutable holder for every qualifier field except sdkVersionInferred; build passes false for
     * it, so built configs never count as having an inferred version. Setters store values
     * unchecked and return this for chaining.
     */
    public static class Builder {

        private int mDensity;

        private int mInputFlags;

        private int mKeyboard;

        private String mLanguage;

        private int mMcc;

        private int mMnc;

        private int mNavigation;

        private int mOrientation;

        private String mRegion;

        private int mScreenHeight;

        private int mScreenHeightDp;

        private int mScreenLayout;

        private int mScreenWidth;

        private int mScreenWidthDp;

        private int mSdkVersion;

        private int mSmallestScreenWidthDp;

        private int mTouchscreen;

        private int mUiMode;

        /**
         * Starts from ANY, so every field begins unset.
         */
        public Builder() {
            this(ANY);
        }

        public Builder(Config config) {
            setTo(config);
        }

        /**
         * Each call creates a new Config with its mask computed afresh; it does not go through the
         * valueOf cache.
         */
        public Config build() {
            return new Config(mMcc, mMnc, mLanguage, mRegion, mOrientation,
                    mTouchscreen, mDensity, mKeyboard, mNavigation,
                    mInputFlags, mScreenWidth, mScreenHeight, mSdkVersion,
                    false, mScreenLayout, mUiMode, mSmallestScreenWidthDp,
                    mScreenWidthDp, mScreenHeightDp);
        }

        /**
         * 0 leaves density unset; 0xFFFF is the value valueOf stores for nodpi.
         */
        public Builder setDensity(int density) {
            mDensity = density;
            return this;
        }

        /**
         * Takes the packed value, so keyboard-hidden and navigation-hidden bits must be combined
         * by the caller.
         */
        public Builder setInputFlags(int inputFlags) {
            mInputFlags = inputFlags;
            return this;
        }

        public Builder setKeyboard(int keyboard) {
            mKeyboard = keyboard;
            return this;
        }

        public Builder setLanguage(String language) {
            mLanguage = language;
            return this;
        }

        public Builder setMCC(int mcc) {
            mMcc = mcc;
            return this;
        }

        public Builder setMNC(int mnc) {
            mMnc = mnc;
            return this;
        }

        public Builder setNavigation(int navigation) {
            mNavigation = navigation;
            return this;
        }

        public Builder setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        public Builder setScreenHeight(int height) {
            mScreenHeight = height;
            return this;
        }

        public Builder setScreenHeightInDP(int height) {
            mScreenHeightDp = height;
            return this;
        }

        /**
         * Takes the packed value: size code, long bits and direction bits together.
         */
        public Builder setScreenLayout(int screenLayout) {
            mScreenLayout = screenLayout;
            return this;
        }

        public Builder setScreenWidth(int width) {
            mScreenWidth = width;
            return this;
        }

        public Builder setScreenWidthInDp(int width) {
            mScreenWidthDp = width;
            return this;
        }

        public Builder setSdkVersion(int sdkVersion) {
            mSdkVersion = sdkVersion;
            return this;
        }

        public Builder setSmallestScreenWidthInDp(int smallestScreenWidth) {
            mSmallestScreenWidthDp = smallestScreenWidth;
            return this;
        }

        /**
         * Copies every qualifier field except sdkVersionInferred; a null config throws
         * IllegalArgumentException.
         */
        public Builder setTo(Config config) {
            if (config == null) {
                throw new IllegalArgumentException();
            }

            mDensity = config.density;
            mInputFlags = config.inputFlags;
            mKeyboard = config.keyboard;
            mLanguage = config.language;
            mRegion = config.region;
            mMcc = config.mcc;
            mMnc = config.mnc;
            mNavigation = config.navigation;
            mOrientation = config.orientation;
            mScreenHeight = config.screenHeight;
            mScreenHeightDp = config.screenHeightDp;
            mScreenLayout = config.screenLayout;
            mScreenWidth = config.screenWidth;
            mScreenWidthDp = config.screenWidthDp;
            mSdkVersion = config.sdkVersion;
            mSmallestScreenWidthDp = config.smallestScreenWidthDp;
            mTouchscreen = config.touchscreen;
            mUiMode = config.uiMode;
            return this;
        }

        public Builder setTouchscreen(int touchscreen) {
            mTouchscreen = touchscreen;
            return this;
        }

        /**
         * Packed value: UI type in the low four bits and night state in bits 0x30.
         */
        public Builder setUiMode(int uiMode) {
            mUiMode = uiMode;
            return this;
        }

    }

    static {
        // Static initializers run in textual order, so this runs after sCache exists; placed above
        // sCache, valueOf would lock on a null map and throw NullPointerException.
        ANY = Config.valueOf("any");
    }

}
