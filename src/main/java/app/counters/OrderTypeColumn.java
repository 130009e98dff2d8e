/*
 * Shows the order type as text. Server-supplied text comes first, then the display name of the
 * token found by code, and finally the raw code. The header text from getText uses the TYPE
 * string, while the constructor passes ORDER_TYPE_2.
 */
package app.counters;

import atws.app.R;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import orders.OrderTypeToken;

import app.jaltavio.table.TextColumn;
import app.jaltavio.table.OrderRow;

import app.sort.ValueComparator;

import text.StringUtils;

public class OrderTypeColumn extends TextColumn {

    public static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_type_column_weight);

    public OrderTypeColumn() {
        super("o.ty", columnWeight, 5, ResourceStrings.getString(R.string.ORDER_TYPE_2));
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_20};
    }

    @Override
    public String getValueText(OrderRow model) {
        final String orderTypeFromServer = model.getRecord().getOrderTypeText();
        if (StringUtils.isNotEmpty(orderTypeFromServer)) {
            return orderTypeFromServer;
        } else {
            final String orderTypeCode = model.getRecord().getOrderTypeCode();
            final OrderTypeToken typeToken = OrderTypeToken.findByCode(orderTypeCode);
            // When the code finds no token or an empty type, the raw code itself is shown.
            return !OrderTypeToken.isEmptyType(typeToken) ? typeToken.getDisplayName() : orderTypeCode;
        }
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(R.string.TYPE);
    }
}
