package atws.shared.activity.orders;

import control.Record;

/**
 * The symbol header of an order screen: it shows the contract's record and follows its updates until released.
 */
public interface SymbolOrderController {
    void updateRecord(Record record);

    void refresh();

    void release();
}
