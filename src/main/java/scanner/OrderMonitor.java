package scanner;

/**
 * A subscription that watches the live orders.
 */
public interface OrderMonitor {
}
