package listeners;

import app.marketdata.IntFlags;

/**
 * The field-naming record listener (records.OrderTypeSupplier) under this package's name.
 */
public class OrderTypeSupplier extends records.OrderTypeSupplier {

    public OrderTypeSupplier() {
    }

    public OrderTypeSupplier(records.RecordUpdatable target) {
        super(target);
    }

    public OrderTypeSupplier(records.RecordUpdatable target, IntFlags fields) {
        super(target, fields);
    }
}
