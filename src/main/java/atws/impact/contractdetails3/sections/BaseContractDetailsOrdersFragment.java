/*
 * Base for contract details order lists. It inflates its root view once, creates the orders
 * subscription with it, and binds the subscription's orders table model once the view exists. The
 * root stays cached until onDestroyViewGuarded unbinds the table and clears it, so the next view
 * creation inflates again. Recurring investments reload on each resume, and the root is hidden
 * whenever there are no child orders.
 */
package atws.impact.contractdetails3.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ContractOrdersFragment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Record;

import app.contracts.SecType;

import orders.OrderRecord3;

import utils.Logger2;

public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetailsOrdersSubscription> {

    protected View m_rootView;
    /**
     * Read by the subclass when its subscription is created, which happens in onCreateViewGuarded.
     */
    protected Record m_record;

    public abstract int getLayoutResId();

    public void setRecord(final Record record) {
        m_record = record;
    }

    @Override
    public void notifyRootContainerIfNeeded() {
    }

    @Override
    public boolean activitySupportsWideScreen() {
        return false;
    }

    @Override
    public ActivityStateMask activityStateMask() {
        // Null when the host is not a BaseActivity.
        return (getActivity() instanceof BaseActivity) ? ((BaseActivity) getActivity()).states() : null;
    }

    @Override
    public void childNavigation(final boolean needShow) {
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates and subscribes only once per view lifetime; a retained root is returned as is.
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(), container, false);

            // create the subscription
            getOrCreateSubscription();
        }

        return m_rootView;
    }

    @Override
    public void onDestroyViewGuarded() {
        // The table is unbound and the root cleared so the next onCreateViewGuarded inflates a new
        // view.
        unbindTable();
        m_rootView = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onResumeGuarded() {
        // Investments reload before the base resume runs.
        RecurringInvestmentManager.getInstance().reloadInvestments(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);

        initOrders();
        final ContractDetailsOrdersSubscription sub = getSubscription();
        // A missing subscription skips list binding, but the table height is still updated.
        if (sub != null) {
            initOrdersList(sub.getOrdersTableModel());
        }
        updateOrdersTableHeight();
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void updateContactOrders() {
        final boolean hasOrders = hasChildOrders();
        // Height is recalculated only when orders exist; with none the whole root is hidden.
        if (hasOrders) {
            updateOrdersTableHeight();
        }
        BaseUIUtil.setVisibleOrGone(m_rootView, hasOrders);
    }

    @Override
    public void openOrderEditActivity(OrderRecord3 orderRecord3, Double overridePrice) {
        FragmentActivity fragmentActivity = getActivityIfSafe();
        if (fragmentActivity != null) {
            SecType secType = SecType.fromCode(orderRecord3.getSecType());

            // Impact builds send orders outside the fund or crypto set to a bottom sheet instead
            // of the edit screen; a fund order still opens the edit screen.
            if (AllowedFeatures.isImpactBuild() && !SecType.isInFundOrCryptoSet(secType)) {
                UnsupportedOrderBottomSheetFragment.newInstance(orderRecord3).show(getParentFragmentManager());
            } else {
                Intent editActivityIntent = BaseOrderEditFragment.getStartIntent(fragmentActivity, orderRecord3, true, overridePrice);
                roRwSwitchLogic().startActivity(editActivityIntent);
            }
        } else {
            // No activity is safely available, so nothing opens and the attempt is logged.
            Logger2.err("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
        }
    }
}
