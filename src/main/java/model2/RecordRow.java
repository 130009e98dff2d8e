package model2;

import control.OrderEntryBase;
import control.Record;

/**
 * A table row that shows a market data record.
 */
public interface RecordRow {

    OrderEntryBase record();

    /** The row's record as a market data record; null when it has none. */
    default Record getRecord() {
        OrderEntryBase record = record();
        return record instanceof Record ? (Record) record : null;
    }

    /** The account record the row trades with, when it has one. */
    default OrderEntryBase getOrderEntry() {
        return null;
    }

    /** The record that supplies the row's quote; the row's own record unless it says otherwise. */
    default OrderEntryBase quote() {
        return record();
    }
}
