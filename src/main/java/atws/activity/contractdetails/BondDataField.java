package atws.activity.contractdetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import atws.app.R;
import control.Record;

/**
 * One field of a bond's description, read from the bond data JSON of its record (market data
 * field 171) by its path of keys. The lists group the fields as the bond sections show them.
 */
public enum BondDataField {
    ISSUER(R.string.BOND_ISSUER, "fixed_data", "issuer"),
    COUPON(R.string.BOND_COUPON, "fixed_data", "coupon"),
    MATURITY(R.string.BOND_MATURITY, "fixed_data", "maturity_date"),
    ISSUE_DATE(R.string.BOND_ISSUE_DATE, "fixed_data", "issue_date"),
    ISIN(R.string.BOND_ISIN, "fixed_data", "isin"),
    BOND_TYPE(R.string.BOND_TYPE, "fixed_data", "bond_type"),
    ISSUER_TYPE(R.string.BOND_ISSUER_TYPE, "fixed_data", "issuer_type"),
    COUPON_TYPE(R.string.BOND_COUPON_TYPE, "fixed_data", "coupon_type"),
    PAYMENT_FREQUENCY(R.string.BOND_PAYMENT_FREQUENCY, "fixed_data", "payment_frequency"),
    NEXT_OPTION(R.string.BOND_NEXT_OPTION, "fixed_data", "next_option_date"),
    CALLABLE(R.string.BOND_CALLABLE, "features", "callable"),
    PUTABLE(R.string.BOND_PUTABLE, "features", "putable"),
    CONVERTIBLE(R.string.BOND_CONVERTIBLE, "features", "convertible"),
    SINKABLE(R.string.BOND_SINKABLE, "features", "sinkable");

    public static final List<BondDataField> GENERAL_REDUCED = Collections.unmodifiableList(Arrays.asList(ISSUER, COUPON, MATURITY));
    public static final List<BondDataField> GENERAL_EXTENDED = Collections.unmodifiableList(Arrays.asList(ISSUER, COUPON, MATURITY, ISSUE_DATE, ISIN));
    public static final List<BondDataField> FEATURES = Collections.unmodifiableList(Arrays.asList(CALLABLE, PUTABLE, CONVERTIBLE, SINKABLE));
    public static final List<BondDataField> CONTRACT_DETAILS_4_FEATURES = FEATURES;
    public static final List<BondDataField> ORDER_ENTRY_DESCRIPTION = Collections.unmodifiableList(Arrays.asList(ISSUER, COUPON, MATURITY, BOND_TYPE));
    /** Fields left out of the description where the next option has a section of its own. */
    public static final List<BondDataField> EXCLUDE_NEXT_OPTION = Collections.singletonList(NEXT_OPTION);

    private static final List<BondDataField> DESCRIPTION_REDUCED = Arrays.asList(BOND_TYPE, ISSUER_TYPE, NEXT_OPTION);
    private static final List<BondDataField> DESCRIPTION_EXTENDED = Arrays.asList(BOND_TYPE, ISSUER_TYPE, COUPON_TYPE, PAYMENT_FREQUENCY, NEXT_OPTION);

    private final int m_labelResourceId;
    private final String[] m_path;

    BondDataField(int labelResourceId, String... path) {
        m_labelResourceId = labelResourceId;
        m_path = path;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /** The value in the record's bond data; null while the record has none. */
    public String value(Record record) {
        return record.getNestedString(m_path);
    }

    /** The value as shown: an empty text when there is none. */
    public String displayString(Record record) {
        String value = value(record);
        return value != null ? value : "";
    }

    /** The market data flags that bring the given fields: all come with the bond data. */
    public static IntFlags createFlagsList(List<BondDataField> fields) {
        IntFlags flags = new IntFlags();
        if (fields != null && !fields.isEmpty()) {
            flags.add(MarketDataField.FIELD_171);
        }
        return flags;
    }

    public static List<BondDataField> descriptionSectionReducedList(List<BondDataField> excluded) {
        return without(DESCRIPTION_REDUCED, excluded);
    }

    public static List<BondDataField> descriptionSectionExtendedList(List<BondDataField> excluded) {
        return without(DESCRIPTION_EXTENDED, excluded);
    }

    private static List<BondDataField> without(List<BondDataField> fields, List<BondDataField> excluded) {
        List<BondDataField> result = new ArrayList<>(fields);
        if (excluded != null) {
            result.removeAll(excluded);
        }
        return result;
    }
}
