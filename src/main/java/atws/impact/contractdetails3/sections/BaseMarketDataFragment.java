/*
 * Base for market data sections that keeps the latest record and redraws from it only while
 * resumed. updateUiFromRecord stores each record and hides the root when isSectionHidden says so.
 * Otherwise it hands the record to updateUiFromRecordImpl. onPostResumeGuarded replays the stored
 * record, so updates that arrived while paused are shown.
 */
package atws.impact.contractdetails3.sections;

import android.widget.TextView;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.contracts.SecType;

import text.StringUtils;

import utils.Logger2;

/**
 * Base class to create e.g. Greeks or Legs section.
 */
public abstract class BaseMarketDataFragment<T extends BaseSubscription> extends BaseContractDetailsFragment<T> {

    private Record m_record;

    /**
     * Skips null views and empty text, leaving the prior text in place, and doesn't reset text
     * that is already equal.
     */
    public static void updateTextView(final TextView textView, final CharSequence newText) {
        if (textView != null && StringUtils.isNotEmpty(newText)) {
            if (!StringUtils.isEqual(newText, textView.getText())) {
                textView.setText(newText);
            }
        }
    }

    abstract public boolean isSectionHidden();

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        if (m_record != null) {
            updateUiFromRecord(m_record);
        }
    }

    public double parsePrice(String strPrice) {
        if (StringUtils.isEmpty(strPrice)) {
            // Double.MAX_VALUE is returned for an empty or unparsable price.
            return Double.MAX_VALUE;
        }

        // remove the 'C' or 'H' prefix
        String price = strPrice;
        // Only one leading C or H is removed, e.g. "C12.5" parses to 12.5.
        if (strPrice.startsWith("C") || strPrice.startsWith("H")) {
            price = strPrice.substring(1);
        }

        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            Logger2.err("price parse error for string '" + strPrice + "'");
            return Double.MAX_VALUE;
        }
    }

    public SecType secType() {
        // UNKNOWN until a record has arrived.
        return m_record != null ? SecType.fromCode(m_record.getSecurityTypeCode()) : SecType.UNKNOWN;
    }

    /**
     * Delivers update related to the record.
     * Visibility of the view is handled automatically. Depends on
     * {@link #isSectionHidden()} result.
     *
     * @param record to be updated
     */
    @Override
    public final void updateUiFromRecord(Record record) {
        m_record = record;
        // The record is kept even when not resumed, so onPostResumeGuarded can apply it.
        if (!isResumed()) {
            return;
        }
        boolean shouldHide = isSectionHidden();
        BaseUIUtil.setVisibleOrGone(rootView(), !shouldHide);
        if (shouldHide) {
            return;
        }

        updateUiFromRecordImpl(record);
    }

    abstract public void updateUiFromRecordImpl(final Record record);

}
