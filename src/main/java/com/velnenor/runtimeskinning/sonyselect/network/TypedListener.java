package com.velnenor.runtimeskinning.sonyselect.network;

import com.android.volley.Response;

/**
 * Wrapper class for a Response.Listener that needs to know its
 * specialized type for deserialization. In Java generics type
 * erasure would otherwise prevent this.
 *
 * @param <T> type of response.
 */
public abstract class TypedListener<T> implements Response.Listener<T> {

    /**
     * Pass the response class explicitly, e.g. super(ListResponse.class). Gson uses it as the
     * target type.
     */
    protected TypedListener(final Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Clazz shouldn't be null");
        }

        mClassOfT = clazz;
    }

    /**
     * Gets the type of response used by this listener.
     *
     * @return  the type of response used by this listener.
     */
    public Class<T> getClassOfResponse() {
        return mClassOfT;
    }

    private final Class<T> mClassOfT;

}
