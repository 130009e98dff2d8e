/*
 * A contract-selection table column that draws its cells with a contract-and-info layout that
 * carries an icon, and its header with a symbol header cell.
 */
package app.impact.contract;

import atws.activity.selectcontract.AbstractContractColumn;
import atws.app.R;

public final class ImpactContractSelection extends AbstractContractColumn {
    public ImpactContractSelection(String title, int uid) {
        super(title, uid);
    }

    @Override
    public void initLayouts() {
        setCellLayout(R.layout.impact_contract_and_addinfo_with_icon);
        setHeaderLayout(R.layout.impact_symbol_header_cell);
    }
}
