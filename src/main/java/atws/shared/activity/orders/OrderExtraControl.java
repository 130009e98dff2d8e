package atws.shared.activity.orders;

/**
 * A further control of an attached order's row (e.g. a price of the attached order): while one holds a valid value,
 * the row's details are not offered.
 */
public interface OrderExtraControl {
    boolean isValid();
}
