package com.velnenor.jasset.res;

/**
 * Blunt {@link Resourceful} implementation, which resolves ID -&gt;name to an hexadecimal string
 * representation, and name -&gt;ID to zero.
 */
public final class UnResourceful implements Resourceful {
    public static final Resourceful INSTANCE = new UnResourceful();

    private UnResourceful() {
        // Intentionally blank, singleton pattern.
    }

    @Override
    public int getResourceId(String resourceName) {
        return 0;
    }

    @Override
    public String getResourceName(int resourceId) {
        // Any ID gets a name with no leading zeros, e.g. 255 gives "0xff"; no lookup happens.
        return "0x" + Integer.toHexString(resourceId);
    }
}
