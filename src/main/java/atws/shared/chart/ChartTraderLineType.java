package atws.shared.chart;

/**
 * What a horizontal line of the chart trader stands for: a working order, an order attached to one, a price the
 * user is choosing, a new line being placed, the position's average price, an alert, or a group of orders at one
 * price.
 */
public enum ChartTraderLineType {
    order,
    attach_order,
    price,
    new_line,
    position,
    alert,
    orders_group
}
