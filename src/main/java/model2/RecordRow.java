package model2;

import control.OrderEntryBase;

/**
 * A table row that shows a market data record.
 */
public interface RecordRow {

    OrderEntryBase record();

    /** The account record the row trades with, when it has one. */
    default OrderEntryBase getOrderEntry() {
        return null;
    }

    /** The record that supplies the row's quote; the row's own record unless it says otherwise. */
    default OrderEntryBase quote() {
        return record();
    }
}
