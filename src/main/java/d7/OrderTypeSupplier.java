package d7;

import app.marketdata.IntFlags;
import control.RecordListener2;
import portfolio.PartitionFlags;

/**
 * The field-naming record listener (records.OrderTypeSupplier) under this package's name; one made
 * with partition flags also asks for the record's position fields (RecordListener2).
 */
public class OrderTypeSupplier extends records.OrderTypeSupplier implements RecordListener2 {

    private PartitionFlags m_partitionFlags;

    public OrderTypeSupplier() {
    }

    public OrderTypeSupplier(records.RecordUpdatable target, IntFlags fields) {
        super(target, fields);
    }

    public OrderTypeSupplier(records.RecordUpdatable target, IntFlags fields, PartitionFlags partitionFlags) {
        super(target, fields);
        m_partitionFlags = partitionFlags;
    }

    @Override
    public PartitionFlags getPartitionFlags() {
        return m_partitionFlags;
    }

    /** Hands the updates to the activity while it is shown, when it takes records; null stops them. */
    public void setActivity(android.app.Activity activity) {
        setListener(activity instanceof records.RecordUpdatable ? (records.RecordUpdatable) activity : null);
    }
}
