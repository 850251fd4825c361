package com.velnenor.runtimeskinning.sonyselect.network;

/**
 * Replaceable singleton; setInstance lets code in this package substitute a factory that supplies
 * another GeoLocator.
 */
public class GeoLocatorFactory {

    private static GeoLocatorFactory sInstance;

    /**
     * @return  an instance of {@link GeoLocator}.
     */
    public GeoLocator getGeoLocator() {
        // Always a new task, since each AsyncTask instance can execute only once.
        return new GeoLocationTask();
    }


    /**
     * Sets an instance of GeoLocatorFactory which will be used by the
     * {@link #getInstance()} method.
     *
     * @param geoLocatorFactory The GeoLocatorFactory to be used.
     *
     * @throws java.lang.IllegalArgumentException If geoLocatorFactory is null.
     */
    static synchronized void setInstance(GeoLocatorFactory geoLocatorFactory) {
        if (geoLocatorFactory == null) {
            throw new IllegalArgumentException("GeoLocatorFactory must not be null.");
        }
        sInstance = geoLocatorFactory;
    }

    /**
     * Gets the instance of GeoLocatorFactory that should be used. The default implementation
     * returns a concrete GeoLocatorFactory.
     *
     * @return The instance to be used.
     */
    public static synchronized GeoLocatorFactory getInstance() {
        // Created lazily on first use unless setInstance ran earlier. Both methods lock on the
        // class.
        if (sInstance == null) {
            sInstance = new GeoLocatorFactory();
        }
        return sInstance;
    }

}
