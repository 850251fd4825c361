package com.velnenor.runtimeskinning.verification.util;

/**
 * A simple object pool backed by a fixed size array. Objects offered while
 * the array is full are not kept.
 *
 * @param <PoolType> The type of objects this pool should hold.
 */
public class Pool<PoolType> implements Recycler<PoolType> {
    private final PoolType[] mPool;
    private int mSize;

    /**
     * Creates a new pool backed by the given array.
     *
     * @param pool The array that holds the pooled objects.
     */
    public Pool(PoolType[] pool) {
        // The array length is the capacity. Its initial contents are never handed out, since mSize
        // starts at 0 and offers overwrite them.
        mPool = pool;
    }

    /**
     * Takes an object from the pool or constructs a new instance if no objects
     * are available.
     *
     * @return An object from the pool or the result of {@link #newInstance()}.
     */
    public PoolType take() {
        synchronized (mPool) {
            PoolType instance;

            if (mSize > 0) {
                // Last in, first out. The slot is cleared so the pool keeps no reference to a
                // taken object.
                instance = mPool[mSize -1];
                mPool[mSize -1] = null;
                mSize--;

            } else {
                // The base Pool returns null here, so take() on an empty plain Pool gives null.
                instance = newInstance();
            }

            return instance;
        }
    }

    /**
     * Returns an object to the pool, which subsequently can get taken using
     * {@link #take()}. This method must not be called on the same object more
     * than once.
     *
     * @param t The object to store in the pool.
     */
    @Override
    public void offer(PoolType t) {
        synchronized (mPool) {
            // When the pool is full, the object is dropped and left to the garbage collector.
            if (mSize < mPool.length) {
                mPool[mSize++] = t;
            }
        }
    }

    /**
     * Creates a new instance when the pool is empty. Subclasses override this
     * to supply objects; the default returns {@code null}.
     *
     * @return A new instance, or {@code null} by default.
     */
    protected PoolType newInstance() {
        return null;
    }

}
