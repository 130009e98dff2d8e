/*
 * Shows the legs of a combo order inside an order editor. On each record update the legs view is
 * hidden when the record has no legs. Otherwise it is drawn using the order side of the parent
 * BaseOrderEditFragment. That parent is looked up once and forgotten on detach.
 */
package atws.impact.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.util.BaseUIUtil;

import control.Record;
import control.Side;

public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {
    /**
     * Parent order editor, looked up from getParentFragment on the first update with legs; stays
     * null while this fragment is not nested in a BaseOrderEditFragment.
     */
    BaseOrderEditFragment m_orderEitFragment = null;

    @SuppressLint("MissingSuperCall")
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_3_legs, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference makes a reattached fragment look up its new parent instead of
        // keeping the old one.
        m_orderEitFragment = null;
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        // An empty leg list hides the view; legs are drawn only when they exist and the view has
        // been created.
        boolean hasLegs = !record.getLegsList().isEmpty();
        BaseUIUtil.setVisibleOrGone(m_legsView, hasLegs);
        if (hasLegs && (m_legsView != null)) {
            if (m_orderEitFragment == null) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof BaseOrderEditFragment) {
                    m_orderEitFragment = ((BaseOrderEditFragment) parentFragment);
                }
            }
            // Without an order-edit parent the legs view is left as it was.
            if (m_orderEitFragment != null) {
                m_legsView.updateLegs(record, Side.fromCode(m_orderEitFragment.side()));
            }
        }
    }
}
