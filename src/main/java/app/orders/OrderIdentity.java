package app.orders;

/**
 * Marks the owner of an orders list: the table model that shows the orders of a list presenter.
 */
public interface OrderIdentity {
}
