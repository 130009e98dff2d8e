package atws.activity.contractdetails;

import android.view.View;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;

import control.Record;

import options.PrivacyCountView;

/**
 * One position row of the sections that show a position per row (the whole position, or one
 * partition of it): the P&L rows of ContractDetailsPnlSection, the position row, and the value
 * formatters under the names those sections override. Each formatter feeds one row: market value,
 * daily P&L, unrealized P&L, average price and cost basis; the realized P&L may be left out. They are
 * ContractDetailsPnlSection's format and resolve hooks under these names: each one's base is the
 * section's own hook, and the section's hook comes back here.
 */
public class PositionRowViewBase extends ContractDetailsPnlSection {
    public final PrivacyCountView positionRow;
    public final PrivacyCountView costBasisRow;
    public final PrivacyCountView marketValueRow;

    public PositionRowViewBase(View view) {
        super(view);
        positionRow = new PrivacyCountView(view, R.id.position, PrivacyDisplayMode.HIDE);
        costBasisRow = cstBasRow;
        marketValueRow = mktValRow;
    }

    /** The record that the row shows from now on. */
    public void updateRecord(Record record) {
        setCurrentRecord(record);
    }

    @Override
    public void updateValueText(String text, boolean isNegative) {
        super.updateValueText(text, isNegative);
        positionRow.setText(text);
    }

    public String formatMktValueWithCurrency(Record record, String value) {
        return super.formatMktValue(record, value);
    }

    public String formatDailyPnlWithCurrency(Record record, String value) {
        return super.formatDailyPnl(record, value);
    }

    public String formatUnrlPnlWithCurrency(Record record, String value) {
        return super.formatUnrlPnl(record, value);
    }

    public String formatAvgPxWithCurrency(Record record, String value) {
        return super.resolveAvgPxValue(record, value);
    }

    public String formatCstBasWithCurrency(Record record, String value) {
        return super.resolveCstBasValue(record, value);
    }

    public String formatOptionalWithCurrency(Record record, String value) {
        return super.formatRrlPnl(record, value);
    }

    @Override
    public String formatMktValue(Record record, String addVal) {
        return formatMktValueWithCurrency(record, addVal);
    }

    @Override
    public String formatDailyPnl(Record record, String addVal) {
        return formatDailyPnlWithCurrency(record, addVal);
    }

    @Override
    public String formatUnrlPnl(Record record, String addVal) {
        return formatUnrlPnlWithCurrency(record, addVal);
    }

    @Override
    public String resolveAvgPxValue(Record record, String avgPx) {
        return formatAvgPxWithCurrency(record, avgPx);
    }

    @Override
    public String resolveCstBasValue(Record record, String cst) {
        return formatCstBasWithCurrency(record, cst);
    }

    @Override
    public String formatRrlPnl(Record record, String addVal) {
        return formatOptionalWithCurrency(record, addVal);
    }
}
