package app.jaltavio.table;

import atws.shared.recurringinvestment.RecurringInvestment;
import control.Record;

/**
 * Row holding a recurring investment and its record. It has no order record and no parent row.
 */
public class RecurringInvestmentRow extends OrderRow implements TableRow {
    public final RecurringInvestment investment;
    public final Record record;

    public RecurringInvestmentRow(RecurringInvestment investment, Record record) {
        super(null, null);
        this.investment = investment;
        this.record = record;
    }

    public Record getContractRecord() {
        return record;
    }

    public RecurringInvestment getInvestment() {
        return investment;
    }

    /** The amount with its currency, then how often it is bought. */
    @Override
    public java.util.List<String> getFacts() {
        return java.util.Arrays.asList(investment.getAmount() + " " + investment.getCurrency(), String.valueOf(investment.getFrequency()));
    }

    /** Each recurring investment is its own group, so each gets its own tint. */
    @Override
    public String getGroupId() {
        return "oco-" + investment.getRecurringInvestmentId();
    }
}
