package counters;

import atws.shared.orderstrades.OrdersTradesPageType;

/** A screen that opens the orders and trades pages itself when the trade launchpad picks one. */
public interface TradeLaunchpadHost {
    /** Opens the page; false when the screen leaves it to the launchpad. */
    boolean processTradeLaunchpadClick(OrdersTradesPageType pageType);
}
