/*
 * Collapsible order-entry section that shows a bond's description fields. The constructor binds a
 * BondDataWrapper for the ORDER_ENTRY_DESCRIPTION field set to the section's root view. initViews
 * hides the section's count, flags() gives the market-data flags for that same field set, and
 * update passes each new Record to the wrapper.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import app.marketdata.IntFlags;

import atws.activity.contractdetails.BondDataField;
import atws.activity.contractdetails2.BondDataWrapper;
import atws.shared.ui.ExpandableCountSection;

import control.Record;

public class BondDescriptionPanel extends ExpandableCountSection {
    private BondDataWrapper m_bondData;

    BondDescriptionPanel(Activity activity, View rootView, int titleId, int contentId, String s, boolean expanded) {
        super(rootView, titleId, contentId, s, expanded);
        m_bondData = new BondDataWrapper(activity, getRootView(), BondDataField.ORDER_ENTRY_DESCRIPTION, BondDataWrapper.DataType.VALUE_TYPE);
    }

    @Override
    public void initViews() {
        super.initViews();
        hideCount();
    }

    public IntFlags flags() {
        return BondDataField.createFlagsList(BondDataField.ORDER_ENTRY_DESCRIPTION);
    }

    void update(Record r) {
        if (m_bondData != null) {
            m_bondData.setRecord(r);
        }
    }
}
