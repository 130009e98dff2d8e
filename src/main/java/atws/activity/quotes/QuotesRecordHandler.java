/*
 * Feeds market-data records to a quotes adapter's rows. The handler is itself the source for rows
 * in view. It asks for a fixed field set plus the adapter's fields, a venue field when the
 * market-data feature is enabled, and contract eligibility rules. recordListener is a second
 * source for rows out of view, with a smaller fixed set plus the adapter's base fields. Both
 * sources post each record to the UI thread through the adapter and drop it when no adapter is
 * set. When adapter is null, the records list stands in for the adapter's fields.
 */
package atws.activity.quotes;

import contracts.QuotePersistentItem;
import control.ConnectionController;
import control.ListenableSource;
import control.Record;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.contracts.ContractDetailsOpener;
import app.quotes.QuoteRow;
import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class QuotesRecordHandler implements ListenableSource {

    /**
     * Fields always requested for rows in view, before the adapter's columns are added.
     */
    public static final IntFlags visibleColumns = new IntFlags(
            MarketDataField.MARKET_DATA_BID,
            MarketDataField.MARKET_DATA_ASK,
            MarketDataField.MARKET_DATA_BID_SIZE,
            MarketDataField.MARKET_DATA_ASK_SIZE,
            MarketDataField.MARKET_DATA_LAST,
            MarketDataField.MARKET_DATA_LAST_EXCH,
            MarketDataField.MARKET_DATA_LAST_SIZE,
            MarketDataField.MARKET_DATA_LIVE_TIME,
            MarketDataField.MARKET_DATA_CHANGE,
            MarketDataField.MARKET_DATA_CHANGE_PERC,
            MarketDataField.MARKET_DATA_CLOSE,
            MarketDataField.MARKET_DATA_OPEN,
            MarketDataField.MARKET_DATA_SHARES_OUT,
            MarketDataField.MARKET_DATA_EPS,
            MarketDataField.MARKET_DATA_DIVIDENDS,
            MarketDataField.MARKET_DATA_52_WEEK_HIGH,
            MarketDataField.MARKET_DATA_52_WEEK_LOW,
            MarketDataField.MARKET_DATA_UPDATE_FREQUENCY,
            MarketDataField.MARKET_DATA_TICKS_COUNT,
            MarketDataField.MARKET_DATA_AUX,
            MarketDataField.MARKET_DATA_AUX_ASK);
    /**
     * Smaller fixed set requested for rows out of view.
     */
    public static final IntFlags hiddenColumns = new IntFlags(
            MarketDataField.MARKET_DATA_BID,
            MarketDataField.MARKET_DATA_ASK,
            MarketDataField.MARKET_DATA_LAST_SIZE,
            MarketDataField.MARKET_DATA_BID_SIZE,
            MarketDataField.MARKET_DATA_LAST_EXCH,
            MarketDataField.MARKET_DATA_ASK_SIZE,
            MarketDataField.MARKET_DATA_LAST,
            MarketDataField.MARKET_DATA_CLOSE,
            MarketDataField.MARKET_DATA_AUX_ASK
    );

    public QuotesAdapter adapter;

    /**
     * Field list used in place of the adapter's when adapter is null; loadRecords fills it.
     */
    public final List records = new ArrayList();

    public ListenableSource recordListener;

    public QuotesRecordHandler(QuotesAdapter adapter_) {
        adapter = adapter_;
        recordListener = new ListenableSource() {
            @Override
            public IntFlags getRecordSource() {
                IntFlags flags = new IntFlags(hiddenColumns);
                // Uses the adapter's base fields through getRecords, not getMarketDataFields with
                // its additions.
                flags.addAll(adapter == null ? records : adapter.getRecords());
                return flags;
            }

            @Override
            public void onRecord(final Record record) {
                // The adapter is read once into a local so the posted task uses the same adapter
                // even if setAdapter replaces it.
                final QuotesAdapter current = adapter;
                if (current == null) {
                    return;
                }
                current.runOnUi(new Runnable() {
                    public void run() {
                        for (QuoteRow row : (List<QuoteRow>) current.getRows()) {
                            QuotePersistentItem quoteItem = row.getQuoteItem();
                            // Only the first row whose conid matches the record is updated; false
                            // is passed here, whereas the visible-row path passes true.
                            if (quoteItem != null && StringUtils.areEqual(record.getConid(), quoteItem.getConIdExSymbol())) {
                                row.setRecord(record, false);
                                break;
                            }
                        }
                    }
                });
            }
        };
    }

    public QuotesAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(QuotesAdapter adapter) {
        this.adapter = adapter;
    }

    public void loadRecords() {
        if (adapter != null) {
            // Appends to any fields already held.
            records.addAll(adapter.getMarketDataFields());
        }
    }

    /** Drops the fields collected while no adapter was set. */
    public void release() {
        records.clear();
    }

    public ListenableSource getRecordListener() {
        return recordListener;
    }

    @Override
    public IntFlags getRecordSource() {
        IntFlags flags = new IntFlags(visibleColumns);
        flags.addAll(adapter == null ? records : adapter.getMarketDataFields());
        if (ConnectionController.getInstance().getSubscriptionManager().isMarketDataFeatureEnabled()) {
            flags.add(MarketDataField.MARKET_DATA_VENUE);
        }
        // Contract eligibility rule flags are added on every request.
        flags.addFlags(ContractDetailsOpener.buildEligibilityRules());
        return flags;
    }

    @Override
    public void onRecord(final Record record) {
        final QuotesAdapter current = adapter;
        if (current == null) {
            return;
        }
        current.runOnUi(new Runnable() {
            public void run() {
                QuoteRow row = current.findRow(record);
                if (row != null) {
                    row.setRecord(record, true);
                    // A deleted record removes its row; otherwise the row's detail is refreshed.
                    // In both cases lifecycle listeners are notified.
                    if (record.isDeleted()) {
                        current.removeRow(row);
                    } else {
                        current.showDetail(row);
                    }
                    current.notifyLifecycle();
                }
            }
        });
    }
}
