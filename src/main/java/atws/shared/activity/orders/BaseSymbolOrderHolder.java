package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Record;

/**
 * The symbol header of an order screen, on its root view: a click on it goes to the given listener, and each update
 * of the contract's record is shown by updateFromRecord.
 */
public class BaseSymbolOrderHolder implements SymbolOrderController {
    public final Activity activity;
    public final View root;
    /** Whether the header offers the contract's chart. */
    public final boolean showChart;
    public Record record;

    public BaseSymbolOrderHolder(Activity activity, View root, View.OnClickListener clickListener, boolean showChart, Record record) {
        this.activity = activity;
        this.root = root;
        this.showChart = showChart;
        this.record = record;
        root.setOnClickListener(clickListener);
    }

    /** Shows the record; subclasses show their parts of it. */
    public void updateFromRecord(Record record) {
    }

    @Override
    public void updateRecord(Record record) {
        this.record = record;
        updateFromRecord(record);
    }

    @Override
    public void refresh() {
        updateFromRecord(record);
    }

    /** The header stops taking clicks and lets go of the record. */
    @Override
    public void release() {
        root.setOnClickListener(null);
        record = null;
    }
}
