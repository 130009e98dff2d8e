package d7;

import app.marketdata.IntFlags;

/**
 * The field-naming record listener (records.OrderTypeSupplier) under this package's name.
 */
public class OrderTypeSupplier extends records.OrderTypeSupplier {

    public OrderTypeSupplier() {
    }

    public OrderTypeSupplier(records.RecordUpdatable target, IntFlags fields) {
        super(target, fields);
    }

    /** Hands the updates to the activity while it is shown, when it takes records; null stops them. */
    public void setActivity(android.app.Activity activity) {
        setListener(activity instanceof records.RecordUpdatable ? (records.RecordUpdatable) activity : null);
    }
}
