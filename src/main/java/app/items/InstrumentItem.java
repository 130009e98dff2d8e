/*
 * Shared base for rows that show an instrument position. It decides whether a row is excluded or
 * enabled from the subscription manager's settings and the position record's flags, builds a
 * description label and fills table cells from the record. Subclasses supply the record, the
 * security type and the multiple-values flag that these checks read. The combined description is
 * cached in a public field.
 */
package app.items;

import android.content.Context;

import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.util.BaseUIUtil;

import app.navigation.ColumnTitleProvider;

import control.ConnectionController;
import control.OrderEntryBase;
import control.Record2;

import model2.ColumnModelBase;
import model2.SymbolRules;

import app.contracts.SecType;

import portfolio.PortfolioItem;
import portfolio.PositionRecord;

import text.StringUtils;

public abstract class InstrumentItem extends ColumnModelBase implements PortfolioItem, ColumnTitleProvider {

    // Cached result of getDescription()
    public String m_cachedDescription;

    /**
     * Null counts as excluded. An item is also excluded when it has multiple values the
     * subscription manager does not allow, or has multiple values and getFilter is true. Other
     * cases are a record reporting hasTagT or hasConid334, or a single-valued item whose record
     * type is an unknown code.
     */
    public static boolean isExcluded(InstrumentItem item) {
        return item == null ||
                (!ConnectionController.getInstance().getSubscriptionManager().allowsMultipleValues() &&
                        item.hasMultipleValues()) ||
                (item.getDetails() != null &&
                        (item.getDetails().hasTagT() ||
                                item.getDetails().hasConid334())) ||
                (item.hasMultipleValues() && item.getFilter()) ||
                (!item.hasMultipleValues() &&
                        item.getDetails() != null && SecType.isUnknownCode(item.getDetails().getType()));
    }

    @Override
    public boolean isRowEnabled() {
        // The last clause disables any item with multiple values, whatever the subscription
        // manager allows. Funds are disabled too.
        return super.isRowEnabled()
                && !SecType.isFund(getSecType())
                && (ConnectionController.getInstance().getSubscriptionManager().allowsMultipleValues() || !hasMultipleValues())
                && (getDetails() == null || (!getDetails().hasTagT() && !getDetails().hasConid334()))
                && !hasMultipleValues();
    }

    @Override
    public CharSequence formatLabel(Context context) {
        PositionRecord pr = getDetails();
        // Without a record the label is built from all-null parts.
        return pr != null
                ? BaseUIUtil.formatPosition(context, pr)
                : BaseUIUtil.buildColoredLabel(context, null, null, null, null);
    }

    @Override public String getDescription() {
        // The cache is not cleared here, so a row keeps its first combined description. Only the
        // symbol@suffix result is ever stored.
        if (!StringUtils.isEmpty(m_cachedDescription)) {
            return m_cachedDescription;
        }

        SecType stype = getSecType();
        PositionRecord dtl = getDetails();
        if (dtl == null) {
            return null;
        }
        // With the suffix enabled and a non-special type, the symbol is the currency type, or else
        // the display key. Forex gets no suffix; other types get the display type, or when it is
        // empty a value chosen from conid symbol and alias. For example, symbol ABC and display
        // type XYZ give ABC@XYZ, while an empty suffix returns just ABC.
        if (ConnectionController.getInstance().getSubscriptionManager().isDescriptionSuffixEnabled()
                && stype != null
                && !SymbolRules.isSpecialSymbol(stype.getCode())) {
            String symbol = dtl.getCurrencyType();
            String desc;
            if (StringUtils.isEmpty(symbol)) {
                symbol = dtl.getDisplayKey();
            }

            if (StringUtils.isEmpty(symbol)) {
                return symbol;
            }

            if (stype == SecType.FOREX) {
                desc = "";
            } else if (StringUtils.isEmpty(dtl.getDisplayType())) {
                desc = Record2.chooseValue(dtl.getConidSymbol(), dtl.getAlias());
            } else {
                desc = dtl.getDisplayType();
            }

            if (StringUtils.isEmpty(desc)) {
                return symbol;
            }

            m_cachedDescription = symbol + "@" + desc;
            return m_cachedDescription;
        }
        // Without the suffix, the currency type is returned uncached.
        return dtl.getCurrencyType();
    }

    /**
     * Uses the record's text for the column first and falls back to the snapshot text of the
     * record's order entry when that is empty. It returns null when there is no record.
     */
    @Override public String formatCell( int columnId, ColumnDescriptor cd ) {
        String s = null;
        PositionRecord record = getDetails();
        if (record != null) {
            s = record.getText( columnId );
        }

        if (StringUtils.isEmpty( s ) && record != null) {
            OrderEntryBase o = record.getRecord();
            if (o != null) {
                s = o.getSnapshotText( columnId );
            }
        }
        return s;
    }
}
