/*
 * Enumerates the fields of the contract details market data section. Each field carries its label,
 * the market data flag that subscribes it, three rendering switches (background colouring, sign
 * colouring, price rendering) and a way to read its value from a Record. Regular fields override
 * recordValue with a Record getter, while the six margin fields keep the enum's own version, which
 * looks up their key in record.margins(). The static lists choose the fields for each security
 * type. createFlagsList turns such a list into the flags to request, and visibleInUI drops any
 * field whose value comes out empty.
 */
package atws.activity.contractdetails2;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import atws.app.R;
import control.Record;
import text.StringUtils;

/**
 * One field of the contract details market data section: its label, the market data flag that
 * brings it, how it reads from the record and how it is coloured. Margin fields read from the
 * record's margin requirements. The lists give the fields that each security type shows; the
 * TOP lists give the field shown in the section header.
 */
public enum ContractDetailsMarketField {
    /**
     * Arguments after the type and label are the flag, then background colouring, sign colouring
     * and price rendering; LAST, BID and ASK are the only fields with all three switched on.
     */
    LAST(FieldType.REGULAR, R.string.LAST, MarketDataField.LAST, true, true, true) {
        @Override public String recordValue(Record r) { return r.lastPrice(); }
    },
    CHANGE(FieldType.REGULAR, R.string.CHANGE, MarketDataField.CHANGE, false, true, true) {
        @Override public String recordValue(Record r) { return r.change(); }
    },
    /**
     * CHANGE_PERCENT is coloured by sign but is not rendered as a price, unlike CHANGE.
     */
    CHANGE_PERCENT(FieldType.REGULAR, R.string.CHANGE_PERCENT, MarketDataField.CHANGE_PERCENT, false, true, false) {
        @Override public String recordValue(Record r) { return r.changePercent(); }
    },
    BID(FieldType.REGULAR, R.string.BID, MarketDataField.BID, true, true, true) {
        @Override public String recordValue(Record r) { return r.bidPrice(); }
    },
    ASK(FieldType.REGULAR, R.string.ASK, MarketDataField.ASK, true, true, true) {
        @Override public String recordValue(Record r) { return r.askPrice(); }
    },
    BID_SIZE(FieldType.REGULAR, R.string.BID_SIZE_TITLE, MarketDataField.BID_SIZE, true, true, false) {
        @Override public String recordValue(Record r) { return r.bidSize(); }
    },
    ASK_SIZE(FieldType.REGULAR, R.string.ASK_SIZE_TITLE, MarketDataField.ASK_SIZE, true, true, false) {
        @Override public String recordValue(Record r) { return r.askSize(); }
    },
    LAST_SIZE(FieldType.REGULAR, R.string.LAST_SIZE, MarketDataField.LAST_SIZE, true, true, false) {
        @Override public String recordValue(Record r) { return r.lastSize(); }
    },
    HIGH(FieldType.REGULAR, R.string.HIGH, MarketDataField.HIGH, false, true, true) {
        @Override public String recordValue(Record r) { return r.high(); }
    },
    LOW(FieldType.REGULAR, R.string.LOW, MarketDataField.LOW, false, true, true) {
        @Override public String recordValue(Record r) { return r.low(); }
    },
    OPEN(FieldType.REGULAR, R.string.OPEN, MarketDataField.OPEN, false, true, true) {
        @Override public String recordValue(Record r) { return r.openPrice(); }
    },
    /**
     * CLOSE is the only field that is rendered as a price with both colouring switches off.
     */
    CLOSE(FieldType.REGULAR, R.string.CLOSE, MarketDataField.CLOSE, false, false, true) {
        @Override public String recordValue(Record r) { return r.close(); }
    },
    /**
     * AVG_VOLUME and DIVIDEND_AMOUNT turn all three rendering switches off.
     */
    AVG_VOLUME(FieldType.REGULAR, R.string.AVG_VOLUME_TITLE, MarketDataField.AVG_VOLUME, false, false, false) {
        @Override public String recordValue(Record r) { return r.avgVolume(); }
    },
    DIVIDEND_AMOUNT(FieldType.REGULAR, R.string.DIVIDEND_AMOUNT, MarketDataField.DIVIDEND_AMOUNT, false, false, false) {
        @Override public String recordValue(Record r) { return r.dividendAmount(); }
    },
    /** An empty cell that evens out two columns. */
    GAP_FILLER(FieldType.GAP_FILLER, 0, null, false, false, false) {
        @Override public String recordValue(Record r) { return ""; }
    },
    /**
     * Margin fields have no label, no flag and no override, so the base recordValue reads the key
     * given last; for example, MARGIN_INITIAL reads margins.optString("initial", "").
     */
    MARGIN_INITIAL(FieldType.MARGIN, 0, null, false, false, false, "initial"),
    MARGIN_INITIAL_LONG(FieldType.MARGIN, 0, null, false, false, false, "initial_long"),
    MARGIN_INITIAL_SHORT(FieldType.MARGIN, 0, null, false, false, false, "initial_short"),
    MARGIN_MAINTENANCE(FieldType.MARGIN, 0, null, false, false, false, "maintenance"),
    MARGIN_MAINTENANCE_LONG(FieldType.MARGIN, 0, null, false, false, false, "maintenance_long"),
    MARGIN_MAINTENANCE_SHORT(FieldType.MARGIN, 0, null, false, false, false, "maintenance_short");

    /** Only REGULAR fields get a market data row. */
    public enum FieldType { REGULAR, GAP_FILLER, MARGIN }

    /**
     * STK_FLAGS is the longest list with 13 fields; FOP_BAG_FLAGS and IND_FLAGS are the only lists
     * that hold GAP_FILLER.
     */
    public static final List<ContractDetailsMarketField> STK_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, HIGH, LOW, OPEN, CLOSE, AVG_VOLUME, DIVIDEND_AMOUNT);
    public static final List<ContractDetailsMarketField> CFD_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> FUT_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, LAST_SIZE, HIGH, LOW, OPEN, CLOSE);
    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = Arrays.asList(LAST, CHANGE, BID, ASK, BID_SIZE, ASK_SIZE, HIGH, LOW, CLOSE, GAP_FILLER);
    public static final List<ContractDetailsMarketField> OPT = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, LAST_SIZE, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> IND_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, HIGH, LOW, OPEN, CLOSE, GAP_FILLER);
    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = Arrays.asList(LAST, CHANGE, CHANGE_PERCENT, BID, ASK, HIGH, LOW, CLOSE);
    /**
     * Each TOP list holds LAST alone, so every security type gets the same header field.
     */
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = Arrays.asList(LAST);
    public static final List<ContractDetailsMarketField> MARGIN_FLAGS = Arrays.asList(MARGIN_INITIAL, MARGIN_INITIAL_LONG, MARGIN_INITIAL_SHORT, MARGIN_MAINTENANCE, MARGIN_MAINTENANCE_LONG, MARGIN_MAINTENANCE_SHORT);

    private final FieldType m_fieldType;
    private final int m_labelResourceId;
    /**
     * Boxed so that GAP_FILLER and the margin fields can have no flag; createFlagsList skips a
     * null flag.
     */
    private final Integer m_flag;
    private final boolean m_backgroundColoring;
    private final boolean m_coloring;
    private final boolean m_priceRendering;
    /**
     * Null for every field except the six margin ones, and only the base recordValue reads it.
     */
    private final String m_marginKey;

    ContractDetailsMarketField(FieldType fieldType, int labelResourceId, Integer flag, boolean backgroundColoring, boolean coloring, boolean priceRendering) {
        this(fieldType, labelResourceId, flag, backgroundColoring, coloring, priceRendering, null);
    }

    ContractDetailsMarketField(FieldType fieldType, int labelResourceId, Integer flag, boolean backgroundColoring, boolean coloring, boolean priceRendering, String marginKey) {
        m_fieldType = fieldType;
        m_labelResourceId = labelResourceId;
        m_flag = flag;
        m_backgroundColoring = backgroundColoring;
        m_coloring = coloring;
        m_priceRendering = priceRendering;
        m_marginKey = marginKey;
    }

    public FieldType fieldType() { return m_fieldType; }

    public int labelResourceId() { return m_labelResourceId; }

    public boolean supportBackgroundColoring() { return m_backgroundColoring; }

    public boolean supportColoring() { return m_coloring; }

    public boolean supportPriceRendering() { return m_priceRendering; }

    /** The value as shown; margin fields read the record's margin requirements, empty when absent. */
    public String recordValue(Record record) {
        // Only the margin constants reach this body, since every other constant overrides it; a
        // missing margins object or key gives "" instead of null.
        JSONObject margins = record.margins();
        return margins != null ? margins.optString(m_marginKey, "") : "";
    }

    /** A field shows while the record has a value for it. */
    public boolean visibleInUI(Record record) {
        // A getter that returns null or "" hides the field, and so does a margin key that is
        // absent.
        return StringUtils.isNotEmpty(recordValue(record));
    }

    /** The market data flags that bring the given fields. */
    public static IntFlags createFlagsList(List<ContractDetailsMarketField> fields) {
        // Example: FOP_BAG_FLAGS has 10 fields and GAP_FILLER has no flag, so the result holds the
        // flags of the other 9.
        IntFlags flags = new IntFlags();
        for (ContractDetailsMarketField field : fields) {
            if (field.m_flag != null) {
                flags.add(field.m_flag);
            }
        }
        return flags;
    }

    /** The currency of the margin requirements, shown after the margins title; null while none. */
    public static String getMarginCurrency(Record record) {
        JSONObject margins = record.margins();
        // The default is null, unlike recordValue's "", so a caller can tell a missing currency
        // apart from a present one.
        return margins != null ? margins.optString("currency", null) : null;
    }
}
