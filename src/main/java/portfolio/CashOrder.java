/*
 * Builds a "CO" request whose side field is the negation of a_isBid and whose cash-quantity field
 * is a_cashQty.
 */
package portfolio;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class CashOrder extends BaseRequest {

    public CashOrder() {
        super("CO");
    }

    public static CashOrder createCashOrder(final boolean a_isBid, final boolean a_cashQty) {
        final CashOrder result = new CashOrder();
        result.initialize();
        result.add(FieldTags.SIDE.create(!a_isBid));
        result.add(FieldTags.CASH_QUANTITY.create(a_cashQty));
        return result;
    }
}
