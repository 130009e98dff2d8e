/*
 * Legs section that subscribes for the contract record from the fragment arguments as soon as the
 * fragment is created. It then shows the record's combo legs in an ImpactLegsView and hides that
 * view when the record has none.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import atws.activity.contractdetails.ContractDetailsData;
import atws.app.R;
import atws.impact.orders.ImpactLegsView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Record;

/**
 * Section displays the legs of the contract.
 */
public class ContractDetailsLegsFragment extends BaseMarketDataFragment<LegsSubscription> {

    protected ImpactLegsView m_legsView;

    @Override
    public LegsSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extraParams) {
        final Bundle args = getArguments();
        // Arguments are required; a fragment without them throws IllegalArgumentException.
        if (args == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        return new LegsSubscription(new ContractDetailsData(args).getRecord(), subscriptionKey);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The subscription starts in onCreate, before any view exists.
        getOrCreateSubscription();
    }

    @Override
    public void onViewCreatedGuarded(View itemView, Bundle savedInstanceState) {
        // The base version isn't called, so m_titleView stays null and updateHeader never sets a
        // title here.
        m_legsView = (ImpactLegsView) itemView.findViewById(R.id.legs);
    }

    @Override
    public void updateUiFromRecordImpl(final Record record) {
        final boolean hasComboLegs = !record.getLegsList().isEmpty();
        BaseUIUtil.setVisibleOrGone(m_legsView, hasComboLegs);
        // m_legsView is null when the layout has no legs view.
        if (hasComboLegs && m_legsView != null) {
            m_legsView.setLegs(record);
        }
    }

}
