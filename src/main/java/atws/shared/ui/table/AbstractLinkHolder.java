/*
 * Table cell holder whose text a subclass formats from a PositionRecord and whose tap opens the
 * exchanges dialog. getDisplayText stores the record's category code and the normalized text in
 * public fields, which the click action reads later.
 */
package atws.shared.ui.table;

import android.view.View;

import portfolio.columns.PortfolioColumn;

import app.navigation.NavigationHub;

import options.BboExchangesDialog;

import portfolio.PositionRecord;

import text.StringUtils;

public abstract class AbstractLinkHolder extends PortfolioColumn.CellHolder {

    public String formattedValue;
    public String rawValue;

    public AbstractLinkHolder(View anchor, int queuePriority, int columnIndex) {
        super(anchor, queuePriority, columnIndex);
    }

    public AbstractLinkHolder(View anchor, String key, int weight) {
        super(anchor, key, weight);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * The Runnable reads the fields when it runs, so it shows whatever the latest getDisplayText
     * call stored, not the values present when the action was created.
     */
    @Override
    public Runnable createClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.show2(NavigationHub.getCurrentActivity(), rawValue, formattedValue);
            }
        };
    }

    @Override
    public String getDisplayText(PositionRecord model) {
        rawValue = model.getCategoryCode();
        return formattedValue = StringUtils.normalize(formatValue(model));
    }

    public abstract String formatValue(PositionRecord model);
}
