/*
 * Table column that shows an order's quantities and lets the user cycle which quantity the rows
 * sort by. getValueText shows only the filled quantity for filled orders and "filled/total" for
 * the rest. expand() steps sortField through FILL, QTY and NONE, and collapse() returns it to
 * NONE. getExtra turns the selected quantity into a Double, which the DOUBLE_COMPARATOR passed in
 * the constructor compares.
 */
package atws.shared.activity.jaltavio;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.TextColumn;
import app.sort.ValueComparator;

import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.Expandable;

import colors.ColorUtils2;

import app.resources2.ResourceStrings;

import resources.ColorIds;
import resources.StringIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model2.ColumnModelBase;

import orders.OrderRecord3;

public class OrdersFillQtyColumn extends TextColumn implements Expandable {

    public static final int     defaultColor              = ResourceStrings.getColor(ColorIds.column_text);
    public static final int     greenColor                  = ColorUtils2.rgb(30, 255, 0);
    public static final int     orangeColor               = ColorUtils2.rgb(252, 130, 0);

    /**
     * Order of the sort cycle. NONE is last, so expanding from NONE (index 2) wraps to FILL at
     * index 0.
     */
    public static final List    sortCycle                    = new ArrayList<>(Arrays.asList(FILL_QTY_SORT.FILL, FILL_QTY_SORT.QTY, FILL_QTY_SORT.NONE));

    public FILL_QTY_SORT         sortField                     = FILL_QTY_SORT.NONE;

    public OrdersFillQtyColumn() {
        super("o.qt", defaultColor, 5, ResourceStrings.getString(StringIds.fill_qty_header));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);

    }

    @Override
    public String getText() {
        return ResourceStrings.getString(StringIds.fill_qty_text);
    }

    @Override
    public String getValueText(OrderRow cm) {
        OrderRecord3 order = (cm).getOrderRecord();
        String stringValue;

        // A filled order shows only its filled amount, for example "100". Any other status shows
        // "40/100". A null side is left blank, as in "/100".
        if (StringUtils.areEqual(OrderStatus.FILLED.getId(), order.getStatusId())) {
            stringValue = "";
            if(order.getFilledQty() != null) {
                stringValue += String.valueOf(order.getFilledQty());
            }
        } else {
            stringValue = "";
            if(order.getFilledQty() != null) {
                stringValue += String.valueOf(order.getFilledQty());
            }
            stringValue += "/";
            if(order.getTotalQty() != null) {
                stringValue += String.valueOf(order.getTotalQty());
            }
        }
        return stringValue;
    }

    @Override
    public Integer[] getResourceIds() {
        return new Integer[0];
    }

    @Override
    public boolean isExpanded() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        // Only the unsorted state reports itself as expandable, and a null sortField also counts
        // as unsorted.
        return sortField == null || sortField == FILL_QTY_SORT.NONE;
    }

    @Override
    public void expand() {
        // From FILL, index 0 moves to QTY at index 1. From NONE, index 2 plus one is 3, which is
        // past the end, so it wraps to FILL. A null sortField gives indexOf -1 and therefore moves
        // to FILL.
        int currentIndex = sortCycle.indexOf(sortField);
        int expandToIndex = currentIndex + 1;
        sortField = (FILL_QTY_SORT) sortCycle.get(expandToIndex < sortCycle.size() ? expandToIndex : 0);
    }

    @Override
    public void collapse() {
        sortField = FILL_QTY_SORT.NONE;
    }

    public enum FILL_QTY_SORT {
        NONE,
        QTY,
        FILL
    }

    @Override
    public String toString() {
        return "OrdersFillQtyColumn [sort field=" + sortField + "]";
    }

    @Override
    public Object getExtra(ColumnModelBase cm) {

        OrderRecord3 rec = ((OrderRow) cm).getOrderRecord();
        Double value;

        // NONE, a null sortField or a missing quantity all yield null.
        if (sortField == FILL_QTY_SORT.FILL) {
            value = rec.getFilledQty() != null ? rec.getFilledQty().doubleValue() : null;
        }
        else if (sortField == FILL_QTY_SORT.QTY) {
            value = rec.getTotalQty() != null ? rec.getTotalQty().doubleValue() : null;
        } else {
            value = null;
        }
        return value;
    }
}
