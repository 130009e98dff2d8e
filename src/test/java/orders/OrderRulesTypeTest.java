/*
 * Checks how OrderRulesType sorts its values into groups: secondary changes, attached orders,
 * price cap changes and initial rules, including how each check treats null.
 */
package orders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrderRulesTypeTest {

    @Test
    public void changesOfAnOpenEntryAreSecondaryWhileFirstAndSideChangeRulesReplaceTheRules() {
        for (OrderRulesType type : new OrderRulesType[]{OrderRulesType.ORDER_TYPE_CHANGE, OrderRulesType.PRICE_CAP_CHANGE,
                OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE, OrderRulesType.ATTACH_PROFIT_TAKER, OrderRulesType.ATTACH_STOP_LOSS,
                OrderRulesType.ATTACH_BRACKET}) {
            // The type name is the failure message, so a failing loop pass names the value that
            // broke.
            assertTrue(type.name(), OrderRulesType.secondary(type));
        }
        for (OrderRulesType type : new OrderRulesType[]{OrderRulesType.INITIAL, OrderRulesType.INITIAL_LIMIT,
                OrderRulesType.ON_RESUME, OrderRulesType.SIDE_CHANGE, null}) {
            // String.valueOf is used because the list holds null, which secondary must answer
            // false for without throwing.
            assertFalse(String.valueOf(type), OrderRulesType.secondary(type));
        }
    }

    @Test
    public void attachedAndPriceCapAndInitialGroups() {
        // Attaching a bracket counts as attached; an order type change does not.
        assertTrue(OrderRulesType.attached(OrderRulesType.ATTACH_BRACKET));
        assertFalse(OrderRulesType.attached(OrderRulesType.ORDER_TYPE_CHANGE));
        // The change-and-save variant still counts as a price cap change.
        assertTrue(OrderRulesType.priceCapChange(OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE));
        assertFalse(OrderRulesType.priceCapChange(OrderRulesType.INITIAL));
        assertTrue(OrderRulesType.initial(OrderRulesType.INITIAL_LIMIT));
        // Resuming does not count as initial, while the limit variant of initial does.
        assertFalse(OrderRulesType.initial(OrderRulesType.ON_RESUME));
    }
}
