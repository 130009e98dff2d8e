package storage;

import utils.StringList;

/**
 * One price level of the book trader: the price, the user's working buy and sell orders at it
 * (their ids, or null when there are none) with their parent orders, and whether it is the level
 * to keep in view.
 */
public class BookTraderRow extends allocation.AllocationStateStore {

    private final String m_price;
    private final StringList m_buyOrders;
    private final StringList m_sellOrders;
    private final String m_buyParentId;
    private final String m_sellParentId;
    private final boolean m_focused;

    public BookTraderRow(String price, StringList buyOrders, StringList sellOrders, String buyParentId,
                         String sellParentId, boolean focused) {
        super(price);
        m_price = price;
        m_buyOrders = buyOrders;
        m_sellOrders = sellOrders;
        m_buyParentId = buyParentId;
        m_sellParentId = sellParentId;
        m_focused = focused;
    }

    public String getPrice() {
        return m_price;
    }

    public StringList getBuyOrders() {
        return m_buyOrders;
    }

    public StringList getSellOrders() {
        return m_sellOrders;
    }

    public String getBuyParentId() {
        return m_buyParentId;
    }

    public String getSellParentId() {
        return m_sellParentId;
    }

    public boolean isFocused() {
        return m_focused;
    }
}
