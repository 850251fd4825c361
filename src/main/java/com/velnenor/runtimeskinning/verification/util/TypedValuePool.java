/*
 * Holds a single shared pool of TypedValue objects backed by a 40-slot array; ResourceUtil borrows
 * from it with take and gives back with offer in finally blocks.
 */
package com.velnenor.runtimeskinning.verification.util;

import android.util.TypedValue;

public final class TypedValuePool extends Pool<TypedValue> {

    private static final int POOL_SIZE = 40;
    public static final TypedValuePool TYPED_VALUES = new TypedValuePool(new TypedValue[POOL_SIZE]);


    private TypedValuePool(TypedValue[] pool) {
        super(pool);
    }


    @Override
    protected TypedValue newInstance() {
        return new TypedValue();
    }
}
