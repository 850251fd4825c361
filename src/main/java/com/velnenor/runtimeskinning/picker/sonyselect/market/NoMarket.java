package com.velnenor.runtimeskinning.picker.sonyselect.market;

/**
 * A dummy market implementation. This market is a dead end and does not support any operation.
 * It is useful when a market is required but the host application does not want to provide any
 * market functionality at all.
 */
public class NoMarket extends AbstractMarket {

    /**
     * Instance.
     */
    public static final NoMarket INSTANCE = new NoMarket();

    /**
     * Private so that INSTANCE is the only one; every call gets AbstractMarket's argument checks
     * followed by false or UnsupportedOperationException.
     */
    private NoMarket() {
        // No-op constructor.
    }

}
