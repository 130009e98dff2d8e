package orders;

/**
 * An order as a table cell shows it: its description and the codes of its market data availability
 * (the codes BaseUIUtil.getOrderTypeFromRecord reads).
 */
public interface OrderData {

    String getDescription();

    String getSecondaryTag();
}
