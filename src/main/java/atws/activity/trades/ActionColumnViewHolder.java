/*
 * Cell holder for the action column. After the base binding sets text and gravity, it recolours
 * the text with the int that TradeRow.getExchangeLabel returns for the stored view's context.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import model2.ColumnModelBase;

public class ActionColumnViewHolder extends TradeColumn.TradeColumnViewHolder {

    private final View view;

    public ActionColumnViewHolder(ActionColumn column, View v, int width, int weight, View actionOverlayBgView) {
        // column.super ties this holder to its ActionColumn, so the inherited binding reads that
        // column's gravity and cellText.
        column.super(v, width, weight);
        view = actionOverlayBgView;
    }

    @Override
    public void bind(ColumnModelBase modelItem) {
        super.bind(modelItem);
        if (modelItem instanceof TradeRow) {
            TradeRow tradeRow = (TradeRow) modelItem;
            if (tradeRow.getOrder() != null) {
                TextView textView = getTextView();
                int color = tradeRow.getExchangeLabel(view.getContext());
                textView.setTextColor(color);
            }
        }
    }
}
