package atws.activity.quotes;

import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.quotes.QuotesChangeListener;
import atws.activity.base.ActivityHost;

import control.Record;

import model2.ColumnModelBase;

import text.StringUtils;

/**
 * Adapter in which a row whose record has a scanner id brings an extra row right after it.
 */
public abstract class SymbolQuotesAdapter extends QuotesAdapter {

    public SymbolQuotesAdapter(ActivityHost frag, QuotePage group, boolean sizeWithTotal, QuotesChangeListener listener, QuotesSubscription2 parentSubscription, String tag) {
        super(frag, group, sizeWithTotal, listener, parentSubscription, tag);
    }

    public SymbolQuotesAdapter(ActivityHost frag, QuotePage group, boolean sizeWithTotal, QuotesChangeListener listener, QuotesSubscription2 parentSubscription, int totalRowMarginTopDp, int greyHeaderHeightDp, int whiteHeaderHeightDp,
                               String tag) {
        super(frag, group, sizeWithTotal, listener, parentSubscription, totalRowMarginTopDp, greyHeaderHeightDp, whiteHeaderHeightDp, tag);
    }

    public void addRecordSymbolRow(QuoteRow row) {
        // The row is always added. If its record has a non-empty scanner id, the id goes to the
        // page owner and a createRow() row follows, so one call may add two rows.
        super.addRow(row);
        final Record record = row.getRecord();
        if (record != null) {
            final String cssId = record.getScannerId();
            if (StringUtils.isNotEmpty(cssId)) {
                getPageOwner().addScannerId(cssId);
                super.addRow(createRow());
            }
        }
    }

    /**
     * The fake row that follows a row with a scanner id: a row without a contract that the adapter
     * shows as its placeholder (the fake row layout, whose holder shows the clarification of the
     * page's scanner ids).
     */
    public QuoteRow createRow() {
        return new QuoteRow(null) {
            @Override
            public boolean getSize() {
                return true;
            }
        };
    }

    @Override
    public void addRow(ColumnModelBase model) {
        // Every addRow call passes through here, so the model must be a QuoteRow. super.addRow is
        // used inside to keep this override from recursing.
        addRecordSymbolRow((QuoteRow) model);
    }
}
