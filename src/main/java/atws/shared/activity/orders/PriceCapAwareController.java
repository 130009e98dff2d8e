/*
 * A numeric order parameter that never takes a quantity. It is always allowed for price-cap change
 * rules and defers to BaseNumericParam for every other rules type.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

public abstract class PriceCapAwareController extends BaseNumericParam {

    public PriceCapAwareController(OrderEntryDataHolder holder, OrderEntryView2 fragment, ArrayList locale,
                                   View root, int valueViewId, int labelViewId, OrderFieldBase.ValueListener callbacks, int secondary,
                                   int tertiary, int quaternary, int quinary, int senary, int septenary) {
        super(holder, fragment, locale, root, valueViewId, labelViewId, callbacks,
                secondary, tertiary, quaternary, quinary, senary, septenary);
    }

    @Override
    public boolean supportsQuantity() {
        return false;
    }

    @Override
    public boolean isAllowed(OrderRulesType type) {
        // A price-cap change allows the field without asking the superclass.
        if (OrderRulesType.priceCapChange(type)) {
            return true;
        }
        return super.isAllowed(type);
    }
}
