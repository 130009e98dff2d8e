/*
 * Shows a record's daily profit and loss as a text cell beside a caption, and hides both whenever
 * the value should not be shown. The holder built by createViewHolder captures the row view, so
 * getCellText can set the accessibility text, the visibility of value and caption, the caption
 * label and the bold style each time a row is bound. The colour comes from the record's market and
 * the cell text, not from colour codes.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.marketdata.MarketDataField;

import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;
import model2.ModelItemBase;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

public class DailyPnlColumn extends BaseColumn {

    public DailyPnlColumn() {
        // A single empty header value is passed, together with the dailyPnl view id.
        super(Integer.MAX_VALUE, 1, ViewIds.dailyPnl, new String[]{""});
    }

    @Override
    public Integer[] getResourceIds() {
        return new Integer[]{ MarketDataField.DAILY_PNL };
    }

    @Override
    public CellHolder createViewHolder(View v) {
        // The caption is looked up once per holder, in the same row view as the value, so both
        // toggle together below.
        final TextView captionView = (TextView) v.findViewById(ViewIds.dailyPnlCaption);
        return new TextCellRenderer(v, ViewIds.dailyPnl, getWeight()) {

            // Every row is drawn highlighted.
            @Override
            public boolean isHighlighted(final ModelItemBase item) {
                return true;
            }

            @Override
            public String getCellText(final OrderEntryBase order) {
                // Rows bound here are assumed to carry a Record; any other OrderEntryBase fails
                // the cast.
                final Record r = (Record) order;
                final String text = r.getDailyPnl();
                // The content description is set from the raw text before the visibility check, so
                // it is updated even when the cell ends up hidden.
                BaseUIUtil.setContentDescriptionByMode(v.findViewById(ViewIds.dailyPnl), text, "DAILY_PNL");
                int visibility;
                // All four checks must pass: the record marks the value valid, the text is
                // non-null, it does not start with "e:", and the subscription manager has PnL
                // enabled. If any one fails, value and caption are both GONE.
                boolean show =
                        r.isDailyPnlValid()
                                && StringUtils.isNotNull(text)
                                && !text.startsWith("e:")
                                && ConnectionController.getInstance().getSubscriptionManager().isPnlEnabled();
                visibility = show ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                captionView.setText(StringIds.dailyPnlLabel);
                captionView.setVisibility(visibility);
                setBoldStyle(r);
                return text;
            }

            @Override
            public void bind(final ColumnModelBase item) {
                // When getSize() is true, both views are hidden and super.bind is skipped, so
                // getCellText and its visibility logic do not run for that row.
                if (item.getSize()) {
                    getTextView().setVisibility(View.GONE);
                    captionView.setVisibility(View.GONE);
                } else {
                    super.bind(item);
                }
            }

            @Override
            public int getDefaultColor(ColumnModelBase item) {
                // A row with no record passes a null market to the colour lookup.
                OrderEntryBase entry = BaseColumn.recordOf(item);
                return BaseUIUtil.getColorForTypeOf(entry == null ? null : entry.getMarket(), getText(item), getContext2());
            }

            @Override
            public boolean usesColorCodes() {
                return  false;
            }

            @Override
            public boolean isAutoScaled() {
                return  false;
            }

        };
    }
}
