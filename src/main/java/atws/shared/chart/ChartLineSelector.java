/*
 * Turns a touch on a chart trader line into an order edit request sent to an OrderEditCallback. A
 * group line opens a modal popup that lists its member lines, and picking one edits that member's
 * order with no price or side. Any other line is edited at once; when a buy or sell button is
 * selected, the line's price and side go with it. The callback also supplies the Context the popup
 * is built with.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import control.Side;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRecord3;

import text.StringUtils;

import utils.Logger2;

public abstract class ChartLineSelector {

    public interface OrderEditCallback {
        /**
         * Price and side may be null, and a null price or side means the caller picks its own
         * defaults.
         */
        void onOrderEdit(Double priceToEdit, OrderRecord3 orderRecord, Long orderId, Side newOrderSide);

        Context context();
    }

    public static void showChartLineMenu(final OrderEditCallback callback, ChartTraderLine chartLine, MotionEvent event, ChartView view) {
        final Long lineOrderId = chartLine.orderId();
        if (ChartTraderModel.isDebug()) Logger2.log("onChartLineSelect: lineOrderId=" + lineOrderId + "; chartLine=" + chartLine);
        if (chartLine.getLineType() == ChartTraderLineType.orders_group) {
            // The cast relies on every orders_group line being an OrderGroupLine.
            final List<ChartTraderLine> lines = ((ChartTraderLine.OrderGroupLine) chartLine).getLines();
            List<String> msg = new ArrayList<>();
            for (ChartTraderLine currentLine : lines) {
                String currentMsg = currentLine.getDescription();
                // Falls back to the label when the description is null or empty, so every member
                // gets a row.
                if (StringUtils.isEmpty(currentMsg)) {
                    currentMsg = currentLine.getLabel();
                }
                msg.add(currentMsg);
            }
            // The touch y becomes the popup's vertical offset from the anchor view, which places
            // the list near the touched line.
            int verticalOffset = (int) event.getY();
            Context context = callback.context();
            // Items keep the order of lines, so a clicked position indexes lines directly.
            final String[] items = msg.toArray(new String[lines.size()]);
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, items);

            final ListPopupWindow popup = new ListPopupWindow(context);
            popup.setAdapter(adapter);
            popup.setAnchorView(view);
            popup.setModal(true);
            popup.setVerticalOffset(verticalOffset);
            popup.setDropDownGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    ChartTraderLine chartTraderLine = lines.get(position);
                    Long lineOrderId = chartTraderLine.orderId();
                    if (ChartTraderModel.isDebug()) Logger2.log("onItemClick: position=" +
                            position + "; chartTraderLine=" + chartTraderLine);
                    OrderRecord3 orderRecord3 = chartTraderLine.getOrder();
                    // Uses the member's own order id and record; price and side are null, so the
                    // editor keeps the order's existing values.
                    callback.onOrderEdit(null, orderRecord3, lineOrderId, null);
                    popup.dismiss();
                }
            });
            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.show();
        } else {
            OrderRecord3 orderRecord3 = chartLine.getOrder();
            ChartTraderLine.SelectedButton selectedButton = chartLine.getSelectedButton();
            // Side.none marks that neither buy nor sell was selected.
            Side newOrderSide = Side.none;
            if (selectedButton == ChartTraderLine.SelectedButton.BUY) {
                newOrderSide = Side.BUY;
            } else if (selectedButton == ChartTraderLine.SelectedButton.SELL) {
                newOrderSide = Side.SELL;
            }
            // With no button selected, the order's own price is sent. With BUY or SELL, the line's
            // price is sent: a line at 101.5 with BUY selected gives onOrderEdit(101.5, order, id,
            // BUY).
            callback.onOrderEdit(newOrderSide == Side.none ? chartLine.getOrderPrice() : Double.valueOf(chartLine.getPrice()), orderRecord3, lineOrderId, newOrderSide);
        }
    }

}
