/*
 * Shows bond fields in a collapsible list: a reduced set by default, and an extended set once the
 * show-more button sets expanded. initData must run before initViews, because initViews builds the
 * wrapper from reducedFields. Each toggle goes through refreshSection, which rebuilds the wrapper
 * for the current mode, updates the button text, optionally notifies the section listener and
 * refills from the host's record. The expanded flag is saved to and restored from the bundle under
 * the section's state key.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import control.Record;

import java.util.List;

import app.marketdata.IntFlags;

import app.contracts.SymbolInfo;

public abstract class BondDataSection extends BaseCdSectionWrapper {

    public BondDataWrapper bondDataWrapper;
    public TextView showMoreButton;

    public boolean expanded = false;

    public List reducedFields, extendedFields;

    public BondDataSection(String id, ViewGroup container, ContractDetailsHost info, SymbolInfo symbol, String title) {
        super(id, container, info, symbol, R.layout.contract_details_section_bond_data, title);
    }

    @Override
    public void updateRecord(Record r) {
        if (bondDataWrapper != null) {
            bondDataWrapper.update(r);
        }
    }

    @Override
    public IntFlags getRecordSource() {
        // An inactive section requests no fields at all (empty flags). Otherwise it requests the
        // field list of the current mode, taken straight from the abstract getters.
        return isSectionActive() ? BondDataField.createFlagsList(expanded ? getExtendedFields() : getReducedFields()) : new IntFlags();
    }

    @Override
    public void initViews() {
        // Always starts in reduced mode; restoreState calls refreshSection to apply a restored
        // expanded value.
        bondDataWrapper = new BondDataWrapper(getHost().activity(), getContentView(), reducedFields, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton = (TextView) getContentView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode. For example, collapsed becomes expanded, the wrapper
                // switches to extendedFields, and the button reads SHOW_LESS.
                expanded = !expanded;
                BondDataSection.this.refreshSection(true);
            }
        });
    }

    public final void refreshSection(boolean notifyListener) {
        // A new wrapper replaces the old one over the same content view instead of updating it in
        // place.
        bondDataWrapper = new BondDataWrapper(getHost().activity(),
                getContentView(),
                expanded ? extendedFields : reducedFields,
                BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton.setText(expanded ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        if (notifyListener && getSectionListener() != null) {
            getSectionListener().onSectionUpdated(this);
        }
        // Fills the new wrapper from the host's current record at once, rather than waiting for
        // the next update.
        updateRecord(getHost().record());

    }

    @Override
    public void initData(Object paramObject) {
        reducedFields = getReducedFields();
        extendedFields = getExtendedFields();

    }

    public abstract List getExtendedFields();

    public abstract List getReducedFields();

    @Override
    public void restoreState(Bundle bundle) {
        // A missing key means collapsed. refreshSection(false) skips the listener, and it needs
        // showMoreButton, so initViews must have run first.
        expanded = bundle.getBoolean(getStateKey(), false);
        refreshSection(false);
    }

    @Override
    public void saveState(Bundle bundle) {
        bundle.putBoolean(getStateKey(), expanded);
    }
}
