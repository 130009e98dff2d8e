package app.combo.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import app.tagging.FieldTags;
import atws.shared.activity.combo.OptionChainRow;
import com.connection.fix.FixUtils;
import instrument.Right;
import messages.BaseRequest;
import utils.DelimitedVector;

/**
 * One expiry of an option chain: a row per strike, with the call on one side and the put on the
 * other. The backend sends the strikes of the expiry, then the contracts and quotes of the rows
 * in view; the page keeps which row the user was at, and tells its view of changes.
 */
public class OptionChainPage {

    /** Strikes in ascending numeric order ("95" before "100"). */
    private static final Comparator<String> STRIKE_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            int byValue = Double.compare(parseStrike(a), parseStrike(b));
            return byValue != 0 ? byValue : a.compareTo(b);
        }
    };

    private final String m_expiry;
    private final String m_underlying;
    private final List<OptionChainRow> m_rows = new ArrayList<OptionChainRow>();
    private OptionChainUi m_ui;
    private String m_symbol;
    private String m_selectedStrike;
    private int m_selectedRowIndex = -1;
    private boolean m_focused;

    public OptionChainPage(String expiry, String underlying) {
        m_expiry = expiry;
        m_underlying = underlying;
    }

    static double parseStrike(String strike) {
        try {
            return Double.parseDouble(strike.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    public String getExpiry() {
        return m_expiry;
    }

    /** The future that the options of this expiry are on; null for options on a stock. */
    public String getUnderlying() {
        return m_underlying;
    }

    /** The combination key of the chain that the strikes came for. */
    public String getSymbol() {
        return m_symbol;
    }

    public List<OptionChainRow> getRows() {
        return Collections.unmodifiableList(m_rows);
    }

    public OptionChainUi getUi() {
        return m_ui;
    }

    public void setUi(OptionChainUi ui) {
        m_ui = ui;
        if (ui != null) {
            ui.onVisibilityChanged(m_focused);
        }
    }

    public int getSelectedRowIndex() {
        return m_selectedRowIndex;
    }

    public void setSelectedRowIndex(int index) {
        m_selectedRowIndex = index;
    }

    /** The strike to bring into view when no row was selected: the one at the money. */
    public String getSelectedStrike() {
        return m_selectedStrike;
    }

    /**
     * Takes the strikes of the expiry: one row for each strike that the calls or the puts have, in
     * ascending order. Rows of strikes that stay keep their quotes. The page goes back to the
     * strike at the money.
     */
    public void setStrikes(String comboKey, String callStrikes, String putStrikes, String atmStrike) {
        m_symbol = comboKey;
        TreeSet<String> strikes = new TreeSet<String>(STRIKE_ORDER);
        addStrikes(strikes, callStrikes);
        addStrikes(strikes, putStrikes);
        List<OptionChainRow> rows = new ArrayList<OptionChainRow>();
        for (String strike : strikes) {
            OptionChainRow existing = findRow(strike);
            rows.add(existing != null ? existing : new OptionChainRow(strike));
        }
        m_rows.clear();
        m_rows.addAll(rows);
        m_selectedStrike = atmStrike;
        m_selectedRowIndex = -1;
        refreshUi();
    }

    private static void addStrikes(TreeSet<String> strikes, String list) {
        if (list == null) {
            return;
        }
        for (String strike : list.split(FixUtils.LIST_SEPARATOR)) {
            String trimmed = strike.trim();
            if (trimmed.length() > 0 && !Double.isNaN(parseStrike(trimmed))) {
                strikes.add(trimmed);
            }
        }
    }

    /** The row of the strike, compared by value ("100" and "100.0" are one strike). */
    public OptionChainRow findRow(String strike) {
        double value = parseStrike(strike);
        for (OptionChainRow row : m_rows) {
            if (parseStrike(row.getStrike()) == value) {
                return row;
            }
        }
        return null;
    }

    /** Puts the contracts of one side into the rows of their strikes. */
    public void updateRows(Right right, DelimitedVector contracts) {
        boolean isCall = right == Right.CALL;
        for (Object item : contracts) {
            BaseRequest contract = (BaseRequest) item;
            String strike = FieldTags.STRIKE.getString(contract);
            OptionChainRow row = strike != null ? findRow(strike) : null;
            if (row != null) {
                applyAllFields(row, contract, isCall);
            }
        }
        if (m_ui != null) {
            m_ui.notifyDataSetChanged();
        }
    }

    /** Shows the contract on the call or put side of the row, with the quotes that it carries. */
    public static void applyAllFields(OptionChainRow row, BaseRequest contract, boolean isCall) {
        row.setSideModel(contract, isCall);
        String last = FieldTags.LAST_PRICE.getString(contract);
        if (last != null) {
            row.setLastPrice(last, isCall);
        }
        String bid = FieldTags.BID_PRICE.getString(contract);
        if (bid != null) {
            row.setBidPrice(bid, isCall);
        }
        String bidSize = FieldTags.BID_SIZE.getString(contract);
        if (bidSize != null) {
            row.setBidSize(bidSize, isCall);
        }
        String ask = FieldTags.ASK_PRICE.getString(contract);
        if (ask != null) {
            row.setAskPrice(ask, isCall);
        }
        String askSize = FieldTags.ASK_SIZE.getString(contract);
        if (askSize != null) {
            row.setAskSize(askSize, isCall);
        }
        String volume = FieldTags.VOLUME.getString(contract);
        if (volume != null) {
            row.setVolume(volume, isCall);
        }
        String delta = FieldTags.DELTA.getString(contract);
        if (delta != null) {
            row.setDelta(delta, isCall);
        }
    }

    /** The view rebuilds its rows from the page. */
    public void refreshUi() {
        if (m_ui != null) {
            m_ui.onRowsChanged();
        }
    }

    /** Whether the page is the one shown; its view hears of it. */
    public void setFocused(boolean focused) {
        m_focused = focused;
        if (m_ui != null) {
            m_ui.onVisibilityChanged(focused);
        }
    }

    /** The view went away: the page forgets it. */
    public void clearUi() {
        if (m_ui != null) {
            m_ui.onDetached();
            m_ui = null;
        }
    }

    /** Drops the rows, keeping the strike to return to. */
    public void releaseRows() {
        m_rows.clear();
        refreshUi();
    }

    @Override
    public String toString() {
        return "OptionChainPage[" + m_expiry + ", rows=" + m_rows.size() + "]";
    }
}
