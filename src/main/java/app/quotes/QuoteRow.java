package app.quotes;

import app.contracts.ConidExchange;
import atws.activity.quotes.QuotesAdapter;
import atws.activity.quotes.QuotesRecordHandler;
import atws.shared.chart.ChartPaintData;
import atws.shared.ui.table.ExpanderRow;
import contracts.QuotePersistentItem;
import control.ConnectionController;
import control.Record;
import control.RecordListener;
import model2.ModelItemBase;
import utils.Logger2;

/**
 * One row of a quotes page: a watchlist item and the market data record that it shows. Rows
 * without an item are the page's header and add rows. The page subscribes a row's record while
 * the row is visible and its reduced (invisible) record while it is scrolled away; the row keeps
 * its visibility, expansion and selection as a state that survives a reload of the page.
 */
public class QuoteRow extends ModelItemBase {

    private static final String LOG_PREFIX = "QuoteRow: ";

    private QuotesChangeListener m_listener;
    private RowState m_state = new RowState();
    private ExpanderRow m_expander;
    private String m_marketDataType;

    public QuoteRow(QuotePersistentItem item) {
        super(item);
    }

    // ---------- logging of the quotes pages

    public static void log(String message) {
        Logger2.log(LOG_PREFIX + message);
    }

    public static void trace(String message) {
        if (Logger2.isDebugEnabled()) {
            Logger2.debug(LOG_PREFIX + message);
        }
    }

    public static void logDebug(String message) {
        Logger2.debug(LOG_PREFIX + message);
    }

    public static void logWarning(String message) {
        Logger2.warning(LOG_PREFIX + message);
    }

    // ---------- the item

    public QuotePersistentItem item() {
        return getSource();
    }

    /** The sec type code of the row's item; null for a row without an item. */
    public String getSecType() {
        QuotePersistentItem item = getItem();
        return item != null ? item.getSecType() : null;
    }

    public QuotePersistentItem getItem() {
        return getSource();
    }

    public QuotePersistentItem getQuoteItem() {
        return getSource();
    }

    public ConidExchange conidExchange() {
        return getSource() != null ? getSource().getConIdEx() : null;
    }

    public String getContractTitle() {
        return getSource() != null ? getSource().getDisplayTitle() : null;
    }

    /** The page's header row. */
    public boolean isHeader() {
        return false;
    }

    /** The row's key, by which the expander finds it: its contract (the encoded conidex); null for a row without an item. */
    @Override
    public String selectNext() {
        ConidExchange conidEx = conidExchange();
        return conidEx != null ? conidEx.encode() : null;
    }

    /** Rows that hold no contract: the header and the add row. */
    public boolean isAux() {
        return getSource() == null;
    }

    public boolean isAddRow() {
        return isAux();
    }

    /** Rows of special exchanges are shown without details: clicks on them are ignored. */
    public boolean getSize() {
        return isSpecialExchange();
    }

    /** A contract row expands to its chart once it has market data. */
    public boolean isExpandable() {
        return !isAux() && quoteRecord() != null;
    }

    // ---------- the record

    public Record quoteRecord() {
        return (Record) record();
    }

    /** The row's record; a row that no page subscribed (the page editor's) gets the record that the app keeps for its contract. */
    public Record getRecord() {
        Record record = quoteRecord();
        return record != null || item() == null ? record : control.ConnectionController.getInstance().getRecord(item().getConIdExSymbol());
    }

    /** The market data record, whose data type tells live, delayed or frozen data. */
    public Record getMarketData() {
        return quoteRecord();
    }

    /** The text of a cell: the record's market data field of that number (a column's tag); null without a record. */
    @Override
    public String formatCell(int field, atws.shared.columnchooser.ColumnDescriptor descriptor) {
        Record record = quoteRecord();
        return record != null ? record.marketDataValue(field) : null;
    }

    /** Takes the record of the row's contract; with notify the row's listener hears of the update. */
    public void setRecord(Record record, boolean notify) {
        setRecord(record);
        m_expander = null;
        if (notify) {
            QuotesChangeListener listener = m_listener;
            if (listener != null) {
                listener.onRowUpdated(this);
            }
        }
    }

    /** Keeps the market data type that the record reports now, for the row's status. */
    public void updateMarketDataStatus() {
        Record record = quoteRecord();
        m_marketDataType = record != null ? record.getDataType() : null;
    }

    public String getMarketDataType() {
        return m_marketDataType;
    }

    public void setListener(QuotesChangeListener listener) {
        m_listener = listener;
    }

    public void setDataListener(QuotesChangeListener listener) {
        setListener(listener);
    }

    /** Shows the row in the adapter (editable or not, as the adapter draws it): it gets the record of its contract and reports to the adapter's listener. */
    public void attach(QuotesRecordHandler handler, boolean editable) {
        final QuotesAdapter adapter = handler.getAdapter();
        if (m_listener == null && adapter != null) {
            m_listener = adapter.listener;
        }
        ensureRecord();
    }

    /** The record of the row's contract, made when the row has none yet (rows that a page reload built); null for a row without an item. */
    private Record ensureRecord() {
        if (quoteRecord() == null && !isAux()) {
            setRecord(ConnectionController.getInstance().createRecord(getSource().getConIdEx()));
        }
        return quoteRecord();
    }

    /** Subscribes the row's record, made first when the row has none, so that the page can send it. */
    public void subscribeVisible(QuotesRecordHandler handler, boolean notify) {
        Record record = ensureRecord();
        if (record != null) {
            record.addListener(handler, notify);
        }
    }

    public void unsubscribeVisible(QuotesRecordHandler handler, boolean notify) {
        Record record = quoteRecord();
        if (record != null) {
            record.removeListener(handler, notify);
        }
    }

    public void subscribeInvisible(RecordListener listener, boolean notify) {
        Record record = ensureRecord();
        if (record != null && record.invisibleRecord() != null) {
            record.invisibleRecord().addListener(listener, notify);
        }
    }

    public void unsubscribeInvisible(RecordListener listener, boolean notify) {
        Record record = quoteRecord();
        if (record != null && record.invisibleRecord() != null) {
            record.invisibleRecord().removeListener(listener, notify);
        }
    }

    // ---------- the chart of the expanded row

    private ExpanderRow expander() {
        if (m_expander == null) {
            m_expander = new ExpanderRow(quoteRecord(), conidExchange());
        }
        return m_expander;
    }

    public ChartPaintData getChartPaint() {
        return expander().getChartPaint();
    }

    public String getId() {
        return expander().getId();
    }

    // ---------- the state that survives a reload

    /** Visibility: null until the list has laid the row out. */
    public Boolean isVisible() {
        return m_state.visible;
    }

    public Boolean getVisibility() {
        return m_state.visible;
    }

    public void setVisible(Boolean visible) {
        m_state.visible = visible;
    }

    @Override
    public boolean isSelected() {
        return m_state.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        m_state.selected = selected;
    }

    @Override
    public boolean isExpanded() {
        return m_state.expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        m_state.expanded = expanded;
    }

    public boolean expandState() {
        return m_state.expanded;
    }

    public RowState getRowState() {
        return m_state;
    }

    public void setRowState(RowState state) {
        m_state = state != null ? state : new RowState();
    }

    /** Forgets the visibility, so that the page lays the row out again; selection and expansion stay. */
    public void resetState() {
        m_state.visible = null;
    }

    @Override
    public String toString() {
        return "QuoteRow[" + (getSource() != null ? getSource().getConIdExSymbol() : "aux") + "]";
    }

    /** Visibility, selection and expansion of a row. */
    public static class RowState {
        Boolean visible;
        boolean selected;
        boolean expanded;
    }
}
