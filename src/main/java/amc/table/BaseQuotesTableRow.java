package amc.table;

import control.OrderEntryBase;

import contracts.QuotePersistentItem;

/** A row of a quotes table: the quote item it stands for and the market data record it shows. */
public interface BaseQuotesTableRow {
    OrderEntryBase record();

    QuotePersistentItem getSource();
}
