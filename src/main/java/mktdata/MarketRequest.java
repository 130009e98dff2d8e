/*
 * Serializes market data requests into a tagged StringBuffer, one request after another. appendTo
 * writes the routing, symbol, market data flags, currency, quantity, reference, snapshot, trading
 * class and delayed marker in that fixed order, skipping each optional field that is absent or
 * off.
 */
package mktdata;

import app.marketdata.MarketDataFlags;
import app.tagging.FieldTags;

import control.ConnectionController;

import java.util.List;

import text.StringUtils;

import utils.Logger2;

/**
 * Class for composing individual market request message.
 */
public class MarketRequest {
    public String m_reference;
    public boolean m_snapshot = false;
    public boolean m_delayed = false;
    public final String m_symbol;
    public final String m_routing;
    public final MarketDataFlags m_flags;
    public final Integer m_quantity;
    public final String m_currency;
    public String m_tradingClass;

    public MarketRequest(final String symbol, final String routing, final MarketDataFlags flags, Integer quantity, String currency,
            String tradingClass) {
        m_symbol = symbol;
        m_routing = routing;
        m_flags = flags;
        m_quantity = quantity;
        m_currency = currency;
        m_tradingClass = tradingClass;
    }

    /**
     * Every element must be a MarketRequest; a NullPointerException from a null entry or field is
     * logged and rethrown, leaving the buffer holding the requests already appended.
     */
    public static void appendAll(final List m_records, final StringBuffer sb) {
        int size = m_records.size();
        for (int j = 0; j < size; j++) {
            try {
                ((MarketRequest) m_records.get(j)).appendTo(sb);
            } catch (NullPointerException e) {
                Logger2.err(e);
                throw e;
            }
        }
    }

    public void setDelayed(boolean val) {
        m_delayed = val;
    }

    public void setReference(String reference) {
        m_reference = reference;
    }

    public final void appendTo(StringBuffer sb) {
        if (m_routing != null) {
            FieldTags.ROUTING.append(sb, m_routing);
        }
        // Symbol and currency are appended without a null check, unlike the optional fields.
        FieldTags.SYMBOL.append(sb, m_symbol);
        if (MarketDataFlags.hasFlags(m_flags)) {
            FieldTags.MKT_DATA_FLAGS.append(sb, MarketDataFlags.toWireString(m_flags));
        }
        FieldTags.CURRENCY.append(sb, m_currency);
        if (m_quantity != null) {
            FieldTags.QUANTITY.appendInt(sb, m_quantity);
        }
        if (m_reference != null) {
            FieldTags.REFERENCE.append(sb, m_reference);
        }
        if (m_snapshot) {
            FieldTags.SNAPSHOT.append(sb, m_snapshot);
        }
        // Trading class is sent only when the connection's subscription manager enables it and the
        // value is not empty; this reads the ConnectionController singleton on each call.
        if (ConnectionController.getInstance().getSubscriptionManager().isTradingClassEnabled() && StringUtils.isNotEmpty(m_tradingClass)) {
            FieldTags.TRADING_CLASS.append(sb, m_tradingClass);
        }
        // A delayed request is marked with the market data type "D".
        if (m_delayed) {
            FieldTags.MKT_DATA_TYPE.append(sb, "D");
        }
    }

    public enum Type {
        REGULAR,
        LEG_DETAILS
    }
}
