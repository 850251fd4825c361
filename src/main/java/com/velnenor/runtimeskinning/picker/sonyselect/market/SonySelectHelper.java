package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.content.Context;

import com.velnenor.runtimeskinning.sonyselect.DefaultSonySelectClient;
import com.velnenor.runtimeskinning.sonyselect.SonySelectClient;

import java.util.EnumMap;
import java.util.Map;

/**
 * Helper class for the Sony Select integration.
 */
final class SonySelectHelper {

    /**
     * Clients associated with each Sony Select market category. May be mapped to the same instance
     * for all keys.
     */
    private static final Map<Market.ThemeSelection, SonySelectClient> sSelectionClients =
            new EnumMap<Market.ThemeSelection, SonySelectClient>(Market.ThemeSelection.class);

    private SonySelectHelper() {
        // Static class
    }

    /**
     * Synchronized so concurrent callers for the same selection share one lazily created client.
     */
    public static synchronized SonySelectClient getClient(Context appContext,
            Market.ThemeSelection selection) {
        if ((appContext == null) || (selection == null)) {
            throw new IllegalArgumentException();
        }
        SonySelectClient client = sSelectionClients.get(selection);
        if (client == null) {
            switch (selection) {
                case FEATURED:
                    // The application context is kept so the static cache does not hold on to an
                    // activity. FEATURED gets 1 here and ALL gets Integer.MAX_VALUE.
                    client = new DefaultSonySelectClient(appContext.getApplicationContext(), 1);
                    break;
                case ALL:
                    client = new DefaultSonySelectClient(appContext.getApplicationContext(),
                            Integer.MAX_VALUE);
                    break;
                default: throw new IllegalArgumentException("Unknown selection, " + selection);
            }
            // Created once per selection and reused for the life of the process.
            sSelectionClients.put(selection, client);
        }
        return client;
    }

    /**
     * Initialize a shared Sony Select client.
     *
     * @param client The client to use for all operations.
     */
    static synchronized void initialize(SonySelectClient client) {
        // Both selections now share this client, replacing any created earlier. Call it before any
        // loading starts, since stopLoading looks up clients again by selection.
        sSelectionClients.put(Market.ThemeSelection.ALL, client);
        sSelectionClients.put(Market.ThemeSelection.FEATURED, client);
    }
}
