/*
 * Bond section with the id "bond_description". Its reduced and extended field lists come from
 * BondDataField's description list builders, each called with null.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import java.util.List;

import app.resources2.ResourceStrings;

import app.contracts.SymbolInfo;

public class BondDescriptionSection extends BondDataSection {
    public BondDescriptionSection(ViewGroup container, ContractDetailsHost info, SymbolInfo symbol) {
        super("bond_description", container, info, symbol, ResourceStrings.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.descriptionSectionExtendedList(null);
    }

    @Override
    public List getReducedFields() {
        return BondDataField.descriptionSectionReducedList(null);
    }
}
