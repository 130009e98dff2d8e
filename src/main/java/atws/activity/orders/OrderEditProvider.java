/*
 * Adapts the order-edit fragment to the host-adapter interface the shared order-entry code calls,
 * forwarding most calls straight to the fragment. A few calls reach the fragment's subscription or
 * data holder instead and cope with them being absent: getSubscription and dataHolder results are
 * null-checked, a failed locateSubscription is only logged, and getOrCreateSubscription is used
 * where a subscription is needed anyway. Main-order updates are moved onto the UI thread, and
 * preview data is deferred through invokeLater and dropped if the fragment no longer has an
 * activity by then.
 */
package atws.activity.orders;

import cqe.ConfigItem;

import account.Account;
import account.Account2;

import android.view.ViewGroup;

import atws.shared.activity.orders.CellHolder;
import atws.shared.activity.orders.OrderEditHostAdapter;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.Collection;

import messages.InvalidDataException;

import orders.Order;

import app.flags.OrderPreviewModel.OrderPreviewInfo;

import utils.Logger2;

public class OrderEditProvider extends OrderEditHostAdapter {
    /**
     * The only collaborator; every forwarded call goes to this fragment.
     */
    public final OrderEditFragment orderEditFragment;

    public OrderEditProvider(OrderEditFragment orderEditFragment) {
        super(orderEditFragment);
        this.orderEditFragment = orderEditFragment;
    }

    @Override
    public boolean cashQuantityAdShown() {
        return orderEditFragment.cashQuantityAdShown();
    }

    @Override
    public boolean sharesAdShown() {
        return orderEditFragment.sharesAdShown();
    }

    @Override
    public void cashQuantityAdShown(boolean shown) {
        orderEditFragment.cashQuantityAdShown(shown);
    }

    @Override
    public void sharesAdShown(boolean shown) {
        orderEditFragment.sharesAdShown(shown);
    }

    @Override
    public String getOrderId() {
        OrderEditSubscription orderEditor = orderEditFragment.getSubscription();
        // Returns null rather than failing when the fragment has no subscription.
        return orderEditor != null ? orderEditor.getOrderId() : null;
    }

    @Override  public Account getAllocation() {
        OrderEntryDataHolder dataHolder = orderEditFragment.dataHolder();
        // The allocation is the account chosen in the data holder; null when no holder exists.
        return dataHolder != null? dataHolder.getAccount() : null;
    }

    @Override public void reloadOrderDetails() {
        // Order details are reloaded by refreshing the fragment's attached orders.
        orderEditFragment.updateAttachedOrders();
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return orderEditFragment.allowOvernightTradingSwitch();
    }

    @Override
    public void checkButtons() {
        orderEditFragment.checkButtons();
    }

    @Override
    public void clearFailedOrderState() {
        orderEditFragment.clearFailedOrderState();
    }

    @Override
    public void collapseOrderPreview() {
        orderEditFragment.collapseOrderPreview();
    }

    @Override
    public ViewGroup contentView() {
        return null;
    }

    @Override
    public Order createOrderRequest(boolean preview, boolean cancelAfterRequest) throws InvalidDataException {
        return orderEditFragment.createOrderRequest(preview, cancelAfterRequest);
    }

    @Override public void showFractionalSharesHelpDialog() {
        orderEditFragment.showFractionalSharesHelpDialog();
    }

    @Override
    public boolean hasChildOrders() {
        return orderEditFragment.hasChildOrders();
    }

    @Override
    public OrderEditSubscription getEditor() {
        // Same lookup as getOrderId, so callers must expect null.
        return orderEditFragment.getSubscription();
    }

    @Override
    public void invokeMidPriceHelpDialog() {
        orderEditFragment.invokeMidPriceHelpDialog();
    }

    @Override
    public boolean isBag() {
        return orderEditFragment.isBag();
    }

    @Override
    public boolean isInOcaSecondaryOrderEditMode() {
        return orderEditFragment.isInOcaSecondaryOrderEditMode();
    }

    @Override
    public boolean isOCASecondaryOrder() {
        return orderEditFragment.isOCASecondaryOrder();
    }

    @Override
    public boolean isOcaValidationPreviewRequestInProcess() {
        return orderEditFragment.isOcaValidationPreviewRequestInProcess();
    }

    public final void deliverOrderPreview(OrderPreviewInfo orderPreviewData) {
        // Runs later, from the task onOrderPreviewData queues; by then the fragment may have lost
        // its activity, and the data is logged and dropped instead of reaching a view that is
        // gone.
        if (orderEditFragment.getActivityIfSafe() != null) {
            orderEditFragment.onOrderPreviewData(orderPreviewData);
        } else {
            Logger2.warning("OrderPreviewData ignored: activity already destroyed: " + orderEditFragment);
        }
    }

    @Override
    public void refreshSummary() {
        // locateSubscription is used here and in requestOrderPreview; when it finds nothing, only
        // a warning is logged and the preview data is left as it was.
        OrderEditSubscription orderEditor = orderEditFragment.locateSubscription();
        if (orderEditor != null) {
            orderEditor.reloadData();
        } else {
            Logger2.warning("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
        }
    }

    @Override
    public String localOrderId() {
        return orderEditFragment.localOrderId();
    }

    @Override public void refreshCosts() {
        OrderEntryDataHolder dataHolder = orderEditFragment.dataHolder();
        if (dataHolder != null) {
            // Costs are recalculated only when the data holder exists; otherwise the call does
            // nothing.
            dataHolder.recalculateCosts();
        }
    }

    @Override
    public void onAccountsListChanged() {
        orderEditFragment.onAccountsListChanged();
    }

    @Override
    public void onOCAValidationPreviewResult(OrderPreviewInfo orderPreviewData) {
        orderEditFragment.onOCAValidationPreviewResult(orderPreviewData);
    }

    @Override
    public void onOcaGroupChanged() {
        orderEditFragment.onOcaGroupChanged();
    }

    @Override
    public void onOrderPreviewData(OrderPreviewInfo orderPreviewData) {
        // Delivery is deferred through invokeLater, so the activity check in deliverOrderPreview
        // happens when the data is handled, not when it arrives.
        BaseTwsPlatform.invokeLater(() -> deliverOrderPreview(orderPreviewData));
    }

    @Override
    public void onQuantityChanged(Double quantity) {
        orderEditFragment.onQuantityChanged(quantity);
    }

    @Override
    public void openTradingSettingsActivity(boolean fromOrderEntry) {
        orderEditFragment.openTradingSettingsActivity(fromOrderEntry);
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {
        orderEditFragment.openTradingSettingsOnDecisionMakerPage();
    }

    @Override public void orderRequestFailed(String orderId) {
    }

    @Override
    public void requestClarification() {
        orderEditFragment.requestClarification();
    }

    @Override
    public void requestOrderPreview() {
        // Same lookup as refreshSummary; with no subscription, no preview is requested.
        OrderEditSubscription orderEditor = orderEditFragment.locateSubscription();
        if (orderEditor != null) {
            orderEditor.requestOrderPreview();
        } else {
            Logger2.warning("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void resetSliders() {
        orderEditFragment.resetSliders();
    }

    @Override
    public void setBuyingPowerAvailableFunds(CellHolder cellHolder) {
        orderEditFragment.setBuyingPowerAvailableFunds(cellHolder);
    }

    @Override
    public void setFundsOnHold(String funds, Account2 account) {
        orderEditFragment.setFundsOnHold(funds, account);
    }

    @Override
    public void setMessageState(String state) {
        orderEditFragment.setMessageState(state);
    }

    @Override
    public void setPricePanelVisibility(boolean visible) {
        orderEditFragment.setPricePanelVisibility(visible);
    }

    @Override
    public void showHSBCOrderDisclaimer(ConfigItem configItem) {
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account account) {
        orderEditFragment.showManualOrderTimeWarningDialog(account);
    }

    @Override
    public void showMidPriceHelpDialog() {
        orderEditFragment.showMidPriceHelpDialog();
    }

    @Override
    public void showPresetInfo() {
        orderEditFragment.showPresetInfo();
    }

    @Override
    public void switchOvernightTrading(boolean enabled) {
        orderEditFragment.switchOvernightTrading(enabled);
    }

    @Override
    public void syncPageConfigMenu() {
        orderEditFragment.syncPageConfigMenu();
    }

    @Override
    public void updateFractionsAd() {
        orderEditFragment.updateFractionsAd();
    }

    @Override
    public void updateMainOrderFromOrderData() {
        // The order's status comes on the connection's thread: the fragment takes it on the UI thread.
        BaseUIUtil.runOnUiThread(orderEditFragment::updateMainOrderFromOrderData);
    }

    @Override
    public void updateSnapshotButton() {
        orderEditFragment.updateSnapshotButton();
    }

    @Override public void setAccount(Account account) {
        OrderEditSubscription orderEditor = orderEditFragment.getSubscription();
        if (orderEditor != null) {
            // The account goes to the subscription only if one exists, but the buttons are
            // rechecked in every case.
            orderEditor.setAccount(account);
        }
        orderEditFragment.checkButtons();
    }

    @Override public String getCustomLabel() {
        OrderEntryDataHolder dataHolder = orderEditFragment.dataHolder();
        // Null when there is no data holder, as in getAllocation.
        return dataHolder != null? dataHolder.getCustomLabel() : null;
    }

    @Override public Collection getSelectedAccounts() {
        // Uses getOrCreateSubscription, so no null check is made here; onRecordUpdated below does
        // the same.
        return orderEditFragment.getOrCreateSubscription().getSelectedAccounts();
    }

    @Override
    public void onRecordUpdated(Record record, String requestId) {
        orderEditFragment.getOrCreateSubscription().onRecordUpdated(record, requestId);
    }
}
