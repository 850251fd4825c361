/*
 * Holds one int of configuration bits, built either from a stored int through CODEC or by merging
 * the masks of several Config objects. It answers whether a Config's bits are covered and names
 * which CONFIG_* dimensions are set.
 */
package com.velnenor.jasset.arsc;

import android.text.TextUtils;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;

public class ConfigMask implements Constants {

    /**
     * Reads and writes the mask as exactly one int, so a list of masks has a fixed four-byte
     * stride.
     */
    static final Codec<ConfigMask> CODEC = new Codec<ConfigMask>() {
        @Override
        public ConfigMask decode(InputBlock in) throws IOException {
            return new ConfigMask(in.getInt());
        }

        @Override
        public void encode(ConfigMask cfg, OutputBlock out) throws IOException {
            out.putInt(cfg.mMask);
        }
    };

    private final int mMask;

    private ConfigMask(int mask) {
        mMask = mask;
    }

    /**
     * The result equals the OR of every config's mask. When a bit first appears it is absent from
     * oldMask, so the XOR sets it, and the XOR never yields a bit outside the masks seen. For
     * masks 0x1 then 0x3 the steps give 0x1, then 0x1 | 0x2 = 0x3, and an empty array gives 0.
     */
    public ConfigMask(Config[] configs) {
        int newMask = 0;
        int oldMask = 0;
        for (Config config : configs) {
            int flag = config.getMask();
            newMask |= oldMask ^ flag;
            oldMask |= flag;
        }
        mMask = newMask;
    }

    /**
     * True when every bit of the other config's mask is also in this mask, which covers a zero
     * mask too. For mask 0x104, a config with 0x4 overlaps and one with 0x8 does not.
     */
    public boolean isOverlapping(Config other) {
        int mask = other.getMask();
        return (mMask & mask) == mask
            || (mMask & ~SPEC_PUBLIC) == mask
            || mask == 0;
    }

    /**
     * Lists the set CONFIG_* bits in a fixed order joined by dashes, with the leading dash cut, so
     * 0x104 prints locale-density. With none of those bits set, even if SPEC_PUBLIC is set, it
     * prints none.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if ((mMask & CONFIG_MMC) != 0) {
            s.append("-mmc");
        }
        if ((mMask & CONFIG_MNC) != 0) {
            s.append("-mnc");
        }
        if ((mMask & CONFIG_LOCALE) != 0) {
            s.append("-locale");
        }
        if ((mMask & CONFIG_TOUCHSCREEN) != 0) {
            s.append("-touchscreen");
        }
        if ((mMask & CONFIG_KEYBOARD) != 0) {
            s.append("-keyboard");
        }
        if ((mMask & CONFIG_KEYBOARD_HIDDEN) != 0) {
            s.append("-keyboardhidden");
        }
        if ((mMask & CONFIG_NAVIGATION) != 0) {
            s.append("-navigation");
        }
        if ((mMask & CONFIG_ORIENTATION) != 0) {
            s.append("-orientation");
        }
        if ((mMask & CONFIG_DENSITY) != 0) {
            s.append("-density");
        }
        if ((mMask & CONFIG_SCREEN_SIZE) != 0) {
            s.append("-screensize");
        }
        if ((mMask & CONFIG_VERSION) != 0) {
            s.append("-version");
        }
        if ((mMask & CONFIG_SCREEN_LAYOUT) != 0) {
            s.append("-screenlayout");
        }
        if ((mMask & CONFIG_UI_MODE) != 0) {
            s.append("-uimode");
        }
        if ((mMask & CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            s.append("-smallestscreensize");
        }
        if ((mMask & CONFIG_LAYOUTDIR) != 0) {
            s.append("-layoutdir");
        }
        return TextUtils.isEmpty(s) ? "none" : s.toString().substring(1);
    }
}
