package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;

import app.contracts.SymbolInfo;

import control.Record;

import portfolio.AccountPortfolio;

/**
 * Section of one partition (allocation account) of a partitioned portfolio: the contract's
 * position in that account. The section id is the account id; the title becomes the account's
 * title with the first update.
 */
public class PartitionSection extends BaseCdSectionWrapper {

    private static final int[] LABELS = {R.string.POSITION, R.string.AVG_PRICE, R.string.DAILY_P_L, R.string.REALIZED_P_L};

    private final TextView[] m_values = new TextView[LABELS.length];

    public static PartitionSection create(String accountId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo) {
        return new PartitionSection(accountId, container, host, symbolInfo);
    }

    public PartitionSection(String accountId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo) {
        super(accountId, container, host, symbolInfo, 0, accountId, false);
    }

    /** One label/value row per shown value. */
    @Override
    public void initView() {
        ViewGroup content = getContentView();
        LayoutInflater inflater = LayoutInflater.from(content.getContext());
        for (int i = 0; i < LABELS.length; i++) {
            View row = inflater.inflate(R.layout.contract_details_name_value_new, content, false);
            ((TextView) row.findViewById(R.id.label)).setText(LABELS[i]);
            m_values[i] = row.findViewById(R.id.value);
            content.addView(row);
        }
    }

    /** Shows the allocation's values for the contract; a null allocation leaves the section as it is. */
    public void update(Record record, AccountPortfolio allocation) {
        if (allocation == null) {
            return;
        }
        TextView title = getSectionView().findViewById(R.id.sectionTitle);
        title.setText(allocation.getTitle());
        String[] values = {allocation.getPosition(), allocation.getAvgPrice(), allocation.getDayPl(), allocation.getRealizedPl()};
        for (int i = 0; i < values.length; i++) {
            m_values[i].setText(values[i] != null ? values[i] : "");
        }
    }
}
