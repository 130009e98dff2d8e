/*
 * Bond section with the id "bond_general". Its reduced and extended field lists are
 * BondDataField's fixed GENERAL_REDUCED and GENERAL_EXTENDED lists.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import java.util.List;

import app.resources2.ResourceStrings;

import app.contracts.SymbolInfo;

public class BondGeneralSection extends BondDataSection {

    public BondGeneralSection(ViewGroup container, ContractDetailsHost info, SymbolInfo symbol) {
        super("bond_general", container, info, symbol, ResourceStrings.getString(R.string.BOND_GENERAL));
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.GENERAL_EXTENDED;
    }

    @Override
    public List getReducedFields() {
        return BondDataField.GENERAL_REDUCED;
    }
}
