/*
 * Checks OrderStatus's lookups from status strings: which statuses allow cancelling, which count
 * as done or cancelled, and how unknown or hyphenated names resolve.
 */
package atws.shared.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrderStatusTest {

    @Test
    public void onlyWorkingOrdersMayBeCancelled() {
        assertTrue(OrderStatus.cancellationAllowed("Submitted"));
        // Matching ignores case, so "presubmitted" passes. null gives false rather than an
        // exception.
        assertTrue(OrderStatus.cancellationAllowed("presubmitted"));
        assertFalse(OrderStatus.cancellationAllowed("PendingCancel"));
        assertFalse(OrderStatus.cancellationAllowed("Filled"));
        assertFalse(OrderStatus.cancellationAllowed(null));
    }

    @Test
    public void doneOrdersAndUnknownStatuses() {
        assertTrue(OrderStatus.orderDone("Filled"));
        assertTrue(OrderStatus.orderDone("Inactive"));
        assertFalse(OrderStatus.orderDone("Submitted"));
        assertTrue(OrderStatus.doneOrCancelled("Cancelled"));
        assertFalse(OrderStatus.doneOrCancelled("Inactive"));
        // For an unknown name, getById returns null while fromString returns UNKNOWN. fromString
        // also maps the hyphenated "Pre-Submitted" to PRE_SUBMITTED.
        assertNull(OrderStatus.getById("Bogus"));
        assertEquals(OrderStatus.UNKNOWN, OrderStatus.fromString("Bogus"));
        assertEquals(OrderStatus.PRE_SUBMITTED, OrderStatus.fromString("Pre-Submitted"));
    }
}
