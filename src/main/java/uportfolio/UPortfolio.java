/*
 * Keeps one UPortfolio per UPortfolioType in a static map, along with a static Requester and the
 * portfolio that sent last. Each instance holds the standing Request, a viewport, a column
 * selection per partition owner and the row list. request, setViewport, setFilter and
 * setColumnsParams build an immutable Request under the instance lock and store it. They then call
 * send outside the lock, which passes the request to the Requester or, with none installed,
 * reports a failure to the listeners. The connection calls the on... methods, which change the
 * rows under the lock and then notify listeners outside it.
 */
package uportfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.marketdata.IntFlags;

import portfolio.Partition;
import portfolio.PositionRecord;

import text.StringUtils;

import utils.Logger2;

/**
 * One portfolio the app subscribes to (see {@link UPortfolioType}): the request that is under way
 * (columns, rows, filter, viewport) and the rows the backend sent for it. The connection installs
 * the {@link Requester} that sends the requests and feeds the answers back through the
 * {@code on...} methods, which keep the rows and tell the listeners.
 */
public class UPortfolio {

    /** Sends the portfolio requests of the app (the connection installs it). */
    public interface Requester {
        /**
         * Each call carries the complete Request. Moving the viewport or changing the filter or
         * columns builds a whole new Request rather than a delta.
         */
        void send(UPortfolio portfolio, Request request);

        /**
         * With no Requester installed, searchSymbol answers from the local rows through findSymbol
         * instead.
         */
        void searchSymbol(UPortfolio portfolio, int fromPosition, String text);

        /**
         * Called by unsubscribe after the standing request has already been cleared.
         */
        void unsubscribe(UPortfolio portfolio);
    }

    /** What a portfolio request asks for. */
    public static final class Request {
        public final IntFlags columns;
        public final int rowCount;
        public final int startIndex;
        public final PortfolioFilter sort;
        public final PortfolioFilter filter;
        public final Boolean filterFlag;
        public final Boolean compactFlag;
        public final Integer limitMin;
        public final Integer limitMax;
        public final String subscribe;
        public final String positionReportType;
        public final String serverConfiguration;
        public final Integer theme;
        public final Boolean combo;
        public final String flags;
        /** Column selection by partition owner. */
        public final Map<String, String> partitionColumns;

        /**
         * Every field is final, so a Request already sent never changes; each change goes through
         * withStart or withFilter.
         */
        Request(IntFlags columns, int rowCount, int startIndex, PortfolioFilter sort, PortfolioFilter filter, Boolean filterFlag,
                Boolean compactFlag, Integer limitMin, Integer limitMax, String subscribe, String positionReportType,
                String serverConfiguration, Integer theme, Boolean combo, String flags, Map<String, String> partitionColumns) {
            this.columns = columns;
            this.rowCount = rowCount;
            this.startIndex = startIndex;
            this.sort = sort;
            this.filter = filter;
            this.filterFlag = filterFlag;
            this.compactFlag = compactFlag;
            this.limitMin = limitMin;
            this.limitMax = limitMax;
            this.subscribe = subscribe;
            this.positionReportType = positionReportType;
            this.serverConfiguration = serverConfiguration;
            this.theme = theme;
            this.combo = combo;
            this.flags = flags;
            // The map is copied and wrapped unmodifiable, so later setColumnsParams changes to the
            // portfolio's live map do not alter requests already built. LinkedHashMap keeps the
            // owners' insertion order.
            this.partitionColumns = Collections.unmodifiableMap(new LinkedHashMap<>(partitionColumns));
        }

        /**
         * Copies everything except the start row and the column selection.
         */
        Request withStart(int start, Map<String, String> columnsByOwner) {
            return new Request(columns, rowCount, start, sort, filter, filterFlag, compactFlag, limitMin, limitMax, subscribe,
                    positionReportType, serverConfiguration, theme, combo, flags, columnsByOwner);
        }

        Request withFilter(PortfolioFilter newFilter, Boolean newFilterFlag, Boolean newCompactFlag, Map<String, String> columnsByOwner) {
            // The start is reset to 0 and the sort is kept; only the filter, the two flags and the
            // columns change.
            return new Request(columns, rowCount, 0, sort, newFilter, newFilterFlag, newCompactFlag, limitMin, limitMax, subscribe,
                    positionReportType, serverConfiguration, theme, combo, flags, columnsByOwner);
        }
    }

    /**
     * EnumMap is not thread-safe, so it is touched only inside the static synchronized forType and
     * clearAll.
     */
    private static final Map<UPortfolioType, UPortfolio> s_portfolios = new EnumMap<>(UPortfolioType.class);
    /**
     * Volatile so a Requester installed on one thread is seen by every thread that sends.
     */
    private static volatile Requester s_requester;
    /**
     * Set in send, just before the Requester is called; it is never cleared, even by unsubscribe
     * or clearAll.
     */
    private static volatile UPortfolio s_current;

    private final UPortfolioType m_type;
    private final List<UPortfolioListener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<PositionRecord> m_positions = new ArrayList<>();
    private final Map<String, String> m_partitionColumns = new LinkedHashMap<>();
    /**
     * Null means not subscribed (see isSubscribed). It is read and written under the instance
     * lock.
     */
    private Request m_request;
    /**
     * Clamped to zero or more and kept even when there is no request.
     */
    private int m_viewport;
    /**
     * Volatile because onPartitionChanged writes it without the lock.
     */
    private volatile Partition m_selectedPartition;

    public UPortfolio(UPortfolioType type) {
        m_type = type;
    }

    /** The portfolio of that type, made on first use. */
    public static synchronized UPortfolio forType(UPortfolioType type) {
        UPortfolio portfolio = s_portfolios.get(type);
        if (portfolio == null) {
            portfolio = new UPortfolio(type);
            s_portfolios.put(type, portfolio);
        }
        return portfolio;
    }

    /** Drops all portfolios (on logout). */
    public static synchronized void clearAll() {
        // Portfolios already handed out stay usable by their holders, but forType then makes new
        // ones.
        s_portfolios.clear();
    }

    public static void setRequester(Requester requester) {
        s_requester = requester;
    }

    public UPortfolioType getType() {
        return m_type;
    }

    // ---------- listeners

    public void addListener(UPortfolioListener listener) {
        // Duplicates are ignored. The copy-on-write list lets notification loops iterate a
        // snapshot, so a listener added or removed during an event takes effect from the next one.
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(UPortfolioListener listener) {
        m_listeners.remove(listener);
    }

    // ---------- requests

    /** Subscribes to the rows (sort null keeps the backend's order). */
    public void request(IntFlags columns, int rowCount, int startInx, PortfolioFilter sort, PortfolioFilter filter, Boolean filterFlag,
                        Boolean compactFlag, Integer limitMin, Integer limitMax, String subscribe, String positionReportType,
                        String serverConfiguration, Integer theme, Boolean combo, String flags) {
        Request request;
        synchronized (this) {
            // A negative start is clamped, so startInx -3 asks from row 0.
            m_viewport = Math.max(0, startInx);
            request = new Request(columns, rowCount, m_viewport, sort, filter, filterFlag, compactFlag, limitMin, limitMax, subscribe,
                    positionReportType, serverConfiguration, theme, combo, flags, m_partitionColumns);
            m_request = request;
        }
        // Sent outside the lock, so the Requester, or onFail and its listeners, never run while
        // this portfolio is locked.
        send(request);
    }

    public synchronized Request getRequest() {
        return m_request;
    }

    /** Moves the requested rows so they start at position. */
    public void setViewport(int position, boolean animate) {
        Request request;
        synchronized (this) {
            m_viewport = Math.max(0, position);
            // With no request yet, only the viewport is stored; a later request() overwrites it
            // with its own start. An unchanged start sends nothing: at viewport 20,
            // setViewport(20) returns, while setViewport(-5) moves the request to 0.
            if (m_request == null || m_request.startIndex == m_viewport) {
                return;
            }
            request = m_request = m_request.withStart(m_viewport, m_partitionColumns);
        }
        send(request);
    }

    public synchronized int getViewport() {
        return m_viewport;
    }

    /** Asks again with another filter, from the first row. */
    public void setFilter(PortfolioFilter filter, Boolean filterFlag, Boolean compactFlag) {
        Request request;
        synchronized (this) {
            m_viewport = 0;
            // The rows and viewport are reset even without a request; in that case nothing is
            // sent.
            m_positions.clear();
            if (m_request == null) {
                return;
            }
            request = m_request = m_request.withFilter(filter, filterFlag, compactFlag, m_partitionColumns);
        }
        send(request);
    }

    /** Sets the column selection of one partition and asks again. */
    public void setColumnsParams(String owner, String columns) {
        Request request;
        synchronized (this) {
            // The same selection again for the same owner sends nothing.
            if (StringUtils.equals(m_partitionColumns.get(owner), columns)) {
                return;
            }
            // Stored before the null check, so a selection made before subscribing goes out with
            // the next request().
            m_partitionColumns.put(owner, columns);
            if (m_request == null) {
                return;
            }
            request = m_request = m_request.withStart(m_viewport, m_partitionColumns);
        }
        send(request);
    }

    /** Looks for the first row from position whose symbol starts with text; the answer comes to symbolSearch. */
    public void searchSymbol(int fromPosition, String text) {
        // The volatile field is read once, so the null check and the call use the same Requester.
        Requester requester = s_requester;
        if (requester != null) {
            requester.searchSymbol(this, fromPosition, text);
        } else {
            // The local result reaches the listeners synchronously, before searchSymbol returns.
            onSymbolFound(findSymbol(fromPosition, text));
        }
    }

    public void unsubscribe() {
        synchronized (this) {
            // Cleared before the Requester is told, so isSubscribed is already false during its
            // unsubscribe call.
            m_request = null;
        }
        Requester requester = s_requester;
        if (requester != null) {
            requester.unsubscribe(this);
        }
    }

    private void send(Request request) {
        Requester requester = s_requester;
        if (requester == null) {
            Logger2.err("UPortfolio " + m_type + ": no connection to request the portfolio");
            // The failure goes to the listeners with showToast false, and m_request stays as it
            // was.
            onFail("Portfolio is not available", false);
            return;
        }
        // Only a request that actually reaches a Requester makes this portfolio the current one.
        s_current = this;
        requester.send(this, request);
    }

    /** A request of this portfolio is standing (sent, not unsubscribed). */
    public synchronized boolean isSubscribed() {
        return m_request != null;
    }

    /** The portfolio whose request was sent last (the one under way); null before any. */
    public static UPortfolio current() {
        return s_current;
    }

    /** The partition that the backend last reported as changed to (see onPartitionChanged); null before any. */
    public Partition getSelectedPartition() {
        return m_selectedPartition;
    }

    // ---------- rows

    public synchronized List<PositionRecord> getPositions() {
        // Returns a copy, so callers can iterate without holding the lock. Entries may be null
        // where onPortfolio left gaps.
        return new ArrayList<>(m_positions);
    }

    public synchronized int size() {
        return m_positions.size();
    }

    public synchronized PositionRecord getPosition(int index) {
        // An index outside the rows gives null, which is also what an unfilled gap holds.
        return index >= 0 && index < m_positions.size() ? m_positions.get(index) : null;
    }

    /**
     * The row of that key: an account row (the one whose account is key and that holds the
     * account's sub-positions) or a position by its display key or conid.
     */
    public synchronized PositionRecord getPosition(String key) {
        if (key == null) {
            return null;
        }
        // Account rows are checked first, so an account id wins over a position whose display key
        // or conid equals the same text.
        for (PositionRecord record : m_positions) {
            if (record != null && !record.getSubPositions().isEmpty() && key.equals(record.getAccount())) {
                return record;
            }
        }
        for (PositionRecord record : m_positions) {
            if (record != null && (key.equals(record.getDisplayKey()) || key.equals(record.getConid()))) {
                return record;
            }
        }
        return null;
    }

    /** The index of the first row from fromPosition whose symbol starts with text (ignoring case), or null. */
    public synchronized Integer findSymbol(int fromPosition, String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        // Both sides are upper-cased, so the prefix match ignores case.
        String prefix = text.toUpperCase();
        int size = m_positions.size();
        for (int n = 0; n < size; n++) {
            // The search wraps around. With 5 rows from position 3, it checks 3, 4, 0, 1, 2; from
            // position 7, it starts at 7 % 5 = 2. With no rows, the loop does not run and the
            // result is null.
            int i = (Math.max(0, fromPosition) + n) % size;
            PositionRecord record = m_positions.get(i);
            String symbol = record != null ? record.getSymbol() : null;
            if (symbol != null && symbol.toUpperCase().startsWith(prefix)) {
                return i;
            }
        }
        return null;
    }

    // ---------- answers (called by the connection)

    /** A page of rows from position; first replaces all rows, else the page is laid over them. */
    public void onPortfolio(PositionRecord[] records, int position, boolean first) {
        synchronized (this) {
            if (first) {
                // A first page drops all rows, including those past its end.
                m_positions.clear();
            }
            for (int i = 0; i < records.length; i++) {
                int index = position + i;
                // A page that starts past the end is padded with nulls. With 2 rows and position
                // 5, nulls go in at 2, 3 and 4, and then the records are appended.
                while (m_positions.size() < index) {
                    m_positions.add(null);
                }
                if (index < m_positions.size()) {
                    m_positions.set(index, records[i]);
                } else {
                    m_positions.add(records[i]);
                }
            }
        }
        // Listeners get the same array and position as given, after the lock is released.
        for (UPortfolioListener listener : m_listeners) {
            listener.onPortfolio(this, records, position, first);
        }
    }

    public void onPositionChanged(PositionRecord record, int index) {
        synchronized (this) {
            // An index outside the rows changes nothing, and no listener hears of it.
            if (index < 0 || index >= m_positions.size()) {
                return;
            }
            m_positions.set(index, record);
        }
        for (UPortfolioListener listener : m_listeners) {
            listener.onPositionChanged(this, record, index);
        }
    }

    public void onPositionAdded(PositionRecord record, int index) {
        synchronized (this) {
            // The index is clamped into 0..size for the insert, but listeners still get the index
            // as given. With 3 rows and index 10, the record goes in at 3 and listeners see 10.
            int at = Math.max(0, Math.min(index, m_positions.size()));
            m_positions.add(at, record);
        }
        for (UPortfolioListener listener : m_listeners) {
            listener.onPositionAdded(this, record, index);
        }
    }

    public void onPositionsChanged(PositionsUpdate update) {
        synchronized (this) {
            for (int i = 0; i < update.size(); i++) {
                int index = update.getRowIndex(i);
                // Entries outside the rows are skipped, yet listeners still get the whole update,
                // including those entries.
                if (index >= 0 && index < m_positions.size()) {
                    m_positions.set(index, update.getRecord(i));
                }
            }
        }
        for (UPortfolioListener listener : m_listeners) {
            listener.onPositionsChanged(this, update);
        }
    }

    public void onPositionRemoved(int index) {
        synchronized (this) {
            // An out-of-range removal changes nothing and is not reported.
            if (index < 0 || index >= m_positions.size()) {
                return;
            }
            m_positions.remove(index);
        }
        for (UPortfolioListener listener : m_listeners) {
            listener.onPositionRemoved(this, index);
        }
    }

    /**
     * Also the path of the local fallback in searchSymbol; a null index means no match.
     */
    public void onSymbolFound(Integer index) {
        for (UPortfolioListener listener : m_listeners) {
            listener.symbolSearch(this, index);
        }
    }

    public void onSorted() {
        for (UPortfolioListener listener : m_listeners) {
            listener.onPortfolioSort(this);
        }
    }

    public void onPartitionChanged(Partition partition) {
        // Stored before notifying, so a listener that calls getSelectedPartition sees the new
        // partition.
        m_selectedPartition = partition;
        for (UPortfolioListener listener : m_listeners) {
            listener.onPartitionChanged(this, partition);
        }
    }

    public void onPartitionCollapsed(Partition partition) {
        for (UPortfolioListener listener : m_listeners) {
            listener.onPortfolioCollapsed(this, partition);
        }
    }

    public void onFullSynch() {
        for (UPortfolioListener listener : m_listeners) {
            listener.fullSynch();
        }
    }

    /**
     * Only notifies; neither the rows nor the standing request change.
     */
    public void onFail(String errorText, boolean showToast) {
        for (UPortfolioListener listener : m_listeners) {
            listener.fail(errorText, showToast);
        }
    }

    @Override
    public String toString() {
        // Calls the synchronized size(), so it takes this portfolio's lock.
        return "UPortfolio[" + m_type + ", rows=" + size() + "]";
    }
}
