package app.impact.contract;

import atws.activity.selectcontract.AbstractContractColumn;
import atws.app.R;

public final class ImpactContractSelection extends AbstractContractColumn {
    public ImpactContractSelection(String title, int uid) {
        super(title, uid);
    }

    @Override
    public void initLayouts() {
        setMinWidth(R.layout.impact_contract_and_addinfo_with_icon);
        setDefaultIndex(R.layout.impact_symbol_header_cell);
    }
}
