package app.jaltavio.table;

import atws.shared.recurringinvestment.RecurringInvestment;
import control.Record;

/**
 * Row holding a recurring investment and its record. It has no order record and no parent row.
 */
public class RecurringInvestmentRow extends OrderRow {
    public final RecurringInvestment investment;
    public final Record record;

    public RecurringInvestmentRow(RecurringInvestment investment, Record record) {
        super(null, null);
        this.investment = investment;
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }

    public RecurringInvestment getInvestment() {
        return investment;
    }

}
