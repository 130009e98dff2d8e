/*
 * Serves the shared order-edit host interface for the impact order screen by passing calls on to
 * one ImpactOrderEditFragment. Methods either forward to the fragment, go through the fragment's
 * current subscription (skipping the call when there is none), or answer with fixed values and
 * empty bodies for features this screen does not use. The subscription creates one delegate when
 * it is built and a fresh one for each fragment it is attached to.
 */
package atws.impact.orders;

import account.Account;
import account.Account2;

import android.view.ViewGroup;

import atws.shared.activity.orders.CellHolder;
import atws.shared.activity.orders.OrderEditHostAdapter;
import atws.shared.activity.orders.oe2.Oe2OrderType;

import cqe.ConfigItem;

import records.RecordUpdatable;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderRulesType;

import app.flags.OrderPreviewModel;

public class ImpactOrderEditDelegate extends OrderEditHostAdapter {
    /**
     * The fragment that every forwarding method calls; the same fragment is also handed to the
     * base adapter.
     */
    public final ImpactOrderEditFragment impactFragment;

    public ImpactOrderEditDelegate(ImpactOrderEditFragment fragment) {
        super(fragment);
        this.impactFragment = fragment;
    }

    /**
     * This and the other empty overrides do nothing for this screen, so those host events are
     * ignored.
     */
    @Override
    public void reloadOrderDetails() {
    }

    @Override
    public void onOrderPreviewData(OrderPreviewModel.OrderPreviewInfo response) {
    }

    @Override
    public void orderRequestFailed(String error) {
    }

    @Override
    public void setBuyingPowerAvailableFunds(CellHolder cell) {
        impactFragment.setBuyingPowerAvailableFunds(cell);
    }

    @Override
    public void switchOvernightTrading(boolean enabled) {
        impactFragment.switchOvernightTrading(enabled);
    }

    @Override
    public void setPricePanelVisibility(boolean visible) {

    }

    @Override
    public void setFundsOnHold(String str, Account2 r2) {
        impactFragment.setFundsOnHold(str, r2);
    }

    @Override
    public void sharesAdShown(boolean shown) {

    }

    @Override
    public void cashQuantityAdShown(boolean shown) {

    }

    /**
     * Always false here and in cashQuantityAdShown, whatever the setters were called with, since
     * the setters are empty.
     */
    @Override
    public boolean sharesAdShown() {
        return false;
    }

    @Override
    public boolean cashQuantityAdShown() {
        return false;
    }

    @Override
    public Account getAllocation() {
        // The allocation is the fragment's account.
        return impactFragment.account();
    }

    @Override
    public void updateFractionsAd() {

    }

    @Override
    public void showFractionalSharesHelpDialog() {

    }

    @Override
    public void clearFailedOrderState() {
        impactFragment.clearFailedOrderState();
    }

    @Override
    public void checkButtons() {
        impactFragment.checkButtons();
    }

    @Override
    public void setMessageState(String message) {
    }

    @Override
    public void onAccountsListChanged() {
    }

    @Override
    public void setAccount(Account account) {
        // The account goes to the subscription and is dropped if none has been created yet.
        ImpactOrderEditSubscription subscription = impactFragment.getSubscription();
        if (subscription != null) {
            subscription.setAccount(account);
        }
    }

    @Override
    public boolean isOcaValidationPreviewRequestInProcess() {
        // Always false, so an OCA validation preview is never reported as in process.
        return false;
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return impactFragment.allowOvernightTradingSwitch();
    }

    @Override
    public void onOCAValidationPreviewResult(OrderPreviewModel.OrderPreviewInfo response) {
    }

    @Override
    public void requestOrderPreview() {
    }

    @Override
    public void collapseOrderPreview() {
    }

    @Override
    public void invokeMidPriceHelpDialog() {
    }

    @Override
    public void showPresetInfo() {

    }

    @Override
    public void syncPageConfigMenu() {

    }

    @Override
    public void showMidPriceHelpDialog() {
    }

    @Override
    public void requestClarification() {
        impactFragment.requestClarification();
    }

    @Override
    public ViewGroup contentView() {
        // The host exposes no content view; callers get null.
        return null;
    }

    @Override
    public void onQuantityChanged(Double newValue) {
        impactFragment.onQuantityChanged(newValue);
    }

    @Override
    public boolean isBag() {
        return impactFragment.isBag();
    }

    @Override
    public void openTradingSettingsActivity(boolean liquidationOrder) {

    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {

    }

    @Override
    public void resetSliders() {
        impactFragment.resetSliders();
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account newValue) {
    }

    @Override
    public boolean hasChildOrders() {
        // This screen reports no child orders.
        return false;
    }

    @Override
    public void updateSnapshotButton() {
        impactFragment.updateSnapshotButton();
    }

    @Override
    public ImpactOrderEditSubscription getEditor() {
        // The editor is the fragment's current subscription and may be null.
        return impactFragment.getSubscription();
    }

    /** Asks the order logic for new rules of the type; nothing goes out before the subscription exists. */
    public void requestOrderRules(OrderRulesType type) {
        ImpactOrderEditSubscription subscription = impactFragment.getSubscription();
        if (subscription != null) {
            subscription.presenter.requestRules(type);
        }
    }

    @Override
    public Order createOrderRequest(boolean isOca, boolean ocaWithParentOrder) throws InvalidDataException {
        // The isOca and ocaWithParentOrder flags are not used; the request is whatever the
        // fragment builds.
        return impactFragment.createOrderRequest();
    }

    @Override
    public RecordUpdatable getOptionalPreview() {
        // The optional preview is the fragment's underlying record listenable.
        return impactFragment.underlyingRecordListenable();
    }

    public String getPartitionId() {
        return impactFragment.partitionId();
    }

    public boolean isEditMode() {
        return impactFragment.isEditMode();
    }

    public boolean isOrderStatusMode() {
        return impactFragment.isOrderStatusMode();
    }

    @Override
    public void refreshSummary() {

    }

    public void refreshEstimateLabel(String sl) {
        impactFragment.refreshEstimateLabel(sl);
    }

    @Override
    public void refreshCosts() {

    }

    public void refreshTotalEstimate() {
        impactFragment.refreshTotalEstimate();
    }

    @Override
    public String getOrderId() {
        // No order id is reported by this host.
        return null;
    }

    public void refreshOrderTypeDecoration(Oe2OrderType value) {
        impactFragment.refreshOrderTypeDecoration(value);
    }

    @Override
    public void updateMainOrderFromOrderData() {
        // The main order is rebuilt by the fragment from its own order data.
        impactFragment.updateMainOrderFromOrderData();
    }

    @Override
    public void showHSBCOrderDisclaimer(ConfigItem configItem) {
        // The disclaimer config item is shown by the fragment.
        impactFragment.showHSBCOrderDisclaimer(configItem);
    }

    public String getContractDescription() {
        return impactFragment.contractDescription();
    }
}
