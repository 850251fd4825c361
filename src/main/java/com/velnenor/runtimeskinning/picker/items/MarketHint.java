package com.velnenor.runtimeskinning.picker.items;

/**
 * An item implementation for displaying a hint to search for skins in the market.
 */
public class MarketHint extends AbstractItem {

    /**
     * The only instance, since the constructor is private. equals and hashCode still treat any
     * MarketHint as equal.
     */
    public static final MarketHint INSTANCE = new MarketHint();

    private MarketHint() {
        super(ItemType.MARKET_HINT, SourceType.DOWNLOADED);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarketHint;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        return sb.toString();
    }
}
