/*
 * Binds a quote row's expanded details: two price values coloured by the record's price state, and
 * two detail values under a label chosen by the record's security type. bind reads the Record from
 * the model's ExpanderRow, then calls bindColoredTexts for the first two views and bindRecord for
 * the rest; with no expander it only empties the four value views. RecordItem wraps the record so
 * that ColumnDecorations.setPips can read its pip digits before each price text is set.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import atws.shared.util.BaseUIUtil;

import app.contracts.SecType;
import control.Record;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;

public class RecordRowHolder extends QuoteRowHolder {

    public static class RecordItem implements Sized {

        public final Record record;

        public RecordItem(final Record record) {
            this.record = record;
        }

        @Override
        public int size2() {
            return record.pipDigits();
        }
    }

    /**
     * The first and second views show the primary and secondary prices; both take the colour that
     * bind picks.
     */
    public final AdjustableTextView firstText;
    public final AdjustableTextView secondText;
    /**
     * The third and fourth views show the per-security-type details that labelText names.
     */
    public final AdjustableTextView thirdText;
    public final AdjustableTextView fourthText;
    public final TextView labelText;

    public RecordRowHolder(@NonNull View view) {
        this(view, false);
    }

    public RecordRowHolder(@NonNull View view, boolean withValue) {
        super(view, withValue);

        // The casts require the layout's four value ids to be AdjustableTextView instances, or
        // construction fails with a ClassCastException.
        firstText = (AdjustableTextView) view.findViewById(ViewIds.first_value);
        secondText = (AdjustableTextView) view.findViewById(ViewIds.second_value);
        thirdText = (AdjustableTextView) view.findViewById(ViewIds.third_value);
        fourthText = (AdjustableTextView) view.findViewById(ViewIds.fourth_value);

        ((TextView) view.findViewById(ViewIds.title_label)).setText(StringIds.details_title);
        labelText = (TextView) view.findViewById(ViewIds.details_label);

        BaseUIUtil.syncTextSizes(view, firstText, secondText, thirdText, fourthText);
    }

    @Override
    public void bind(@NonNull final ColumnModelBase model) {
        super.bind(model);
        // getExpander() must return an ExpanderRow or null here; any other type fails the cast.
        final ExpanderRow expanderRow = (ExpanderRow) model.getExpander();
        if (expanderRow != null) {
            final Record record = expanderRow.getRecord();
            // When priceState returns 6 the first two values use highlight_color; any other result
            // uses the value from getCellTextColor().
            final int color = BaseUIUtil.priceState(record, record.status(), false) == 6
                    ? BaseUIUtil.resolveColor(getContext2(), DimenIds.highlight_color) : getCellTextColor();
            bindColoredTexts(model, color);
            bindRecord(record);
        } else {
            firstText.setText("");
            secondText.setText("");
            thirdText.setText("");
            fourthText.setText("");
        }
    }

    /**
     * Resets pips on the third and fourth views, then branches on SecType.fromCode(secTypeCode()).
     * Each branch sets labelText and both detail views, so no text from a previously bound record
     * survives.
     */
    public final void bindRecord(@NonNull final Record record) {
        final SecType secType = SecType.fromCode(record.secTypeCode());
        // Only the futures and commodity/forex branches call ColumnDecorations.setPips, so in
        // every other branch the detail views stay at zero pips.
        thirdText.pips(0);
        fourthText.pips(0);
        if (secType == SecType.FUTURES) {
            // Futures show both the futures detail and the reference price, so the label joins the
            // two label strings with a slash.
            labelText.setText(ResourceStrings.getString(StringIds.futures_detail_label) + "/" + ResourceStrings.getString(StringIds.reference_price_label));
            thirdText.setText(record.futuresDetail());
            final String text = record.referencePrice();
            final RecordItem item = new RecordItem(record);
            ColumnDecorations.setPips(item, fourthText, text);
            fourthText.setText(record.referencePrice());
        } else if (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) {
            labelText.setText(StringIds.greeks_label);
            // Delta and gamma are written only when non-empty. An empty value clears the view.
            if (StringUtils.isNotEmpty(record.delta())) {
                thirdText.setText("\u03B4 " + record.delta());
            } else {
                thirdText.setText("");
            }
            if (StringUtils.isNotEmpty(record.gamma())) {
                fourthText.setText("\u03B3 " + record.gamma());
            } else {
                fourthText.setText("");
            }
        } else if (secType == SecType.WARRANT || secType == SecType.INDIVIDUAL_OPTION) {
            labelText.setText(StringIds.warrant_label);
            thirdText.setText(record.warrantDetail());
            fourthText.setText("");
        } else if (secType == SecType.COMMODITY || secType == SecType.FOREX) {
            labelText.setText(StringIds.reference_price_label);
            final RecordItem item = new RecordItem(record);
            final String text = record.referencePrice();
            ColumnDecorations.setPips(item, thirdText, text);
            thirdText.setText(text);
            fourthText.setText("");
        } else if (secType == SecType.BOND || secType == SecType.BILL) {
            labelText.setText(StringIds.bond_label);
            thirdText.setText(record.bondDetail());
            fourthText.setText("");
        } else if (secType == SecType.UNKNOWN) {
            labelText.setText("");
            thirdText.setText("");
            fourthText.setText("");
        } else {
            labelText.setText(StringIds.default_detail_label);
            thirdText.setText(record.firstDetail());
            fourthText.setText(record.secondDetail());
        }
        // Third and fourth values always take the getCellTextColor() value for every security type. Only
        // the first two can be highlighted.
        thirdText.setTextColor(getCellTextColor());
        fourthText.setTextColor(getCellTextColor());
    }

    /**
     * Precondition: model.getExpander() must be a non-null ExpanderRow. bind checks this before
     * calling, but a direct caller without one gets a NullPointerException.
     */
    public final void bindColoredTexts(@NonNull final ColumnModelBase model, int color) {
        final ExpanderRow lock = (ExpanderRow) model.getExpander();
        final Record record = lock.getRecord();
        final RecordItem item = new RecordItem(record);
        // Pips for both prices are set from the same RecordItem before the texts and colour are
        // applied.
        ColumnDecorations.setPips(item, firstText, record.primaryPrice());
        ColumnDecorations.setPips(item, secondText, record.secondaryPrice());
        firstText.setTextColor(color);
        firstText.setText(record.primaryPrice());
        secondText.setTextColor(color);
        secondText.setText(record.secondaryPrice());
    }
}
