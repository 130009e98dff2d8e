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

/**
 * Routes order-host callbacks to ImpactOrderEditFragment. Many callbacks are no-ops here, and
 * several queries return fixed false or null.
 */
public class ImpactOrderEditDelegate extends OrderEditHostAdapter {
    /**
     * Kept with its concrete type so fragment-only methods can be called, next to the host handed
     * to super.
     */
    public final ImpactOrderEditFragment fragment2;

    public ImpactOrderEditDelegate(ImpactOrderEditFragment fragment) {
        super(fragment);
        this.fragment2 = fragment;
    }

    /**
     * Order detail reloads, preview results and request failures are ignored by this host.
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
        fragment2.setBuyingPowerAvailableFunds(cell);
    }

    @Override
    public void switchOvernightTrading(boolean enabled) {
        fragment2.switchOvernightTrading(enabled);
    }

    @Override
    public void setPricePanelVisibility(boolean visible) {

    }

    @Override
    public void setFundsOnHold(String str, Account2 r2) {
        fragment2.setFundsOnHold(str, r2);
    }

    @Override
    public void sharesAdShown(boolean shown) {

    }

    @Override
    public void cashQuantityAdShown(boolean shown) {

    }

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
        return fragment2.account();
    }

    @Override
    public void updateFractionsAd() {

    }

    @Override
    public void clearPreviewLayout() {

    }

    @Override
    public void clearFailedOrderState() {
        fragment2.clearFailedOrderState();
    }

    @Override
    public void checkButtons() {
        fragment2.checkButtons();
    }

    @Override
    public void setMessageState(String message) {
    }

    @Override
    public void onAccountsListChanged() {
    }

    @Override
    public void setAccount(Account account) {
        // The subscription may not exist yet. An account chosen before it does is dropped.
        ImpactOrderEditSubscription subscription = fragment2.getSubscription();
        if (subscription != null) {
            subscription.setAccount(account);
        }
    }

    @Override
    public boolean isOcaValidationPreviewRequestInProcess() {
        return false;
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return fragment2.allowOvernightTradingSwitch();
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
        fragment2.requestClarification();
    }

    @Override
    public ViewGroup contentView() {
        // Always null; callers get no content view from this host.
        return null;
    }

    @Override
    public void onQuantityChanged(Double newValue) {
        fragment2.onQuantityChanged(newValue);
    }

    @Override
    public boolean isBag() {
        return fragment2.isBag();
    }

    @Override
    public void openTradingSettingsActivity(boolean liquidationOrder) {

    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {

    }

    @Override
    public void resetSliders() {
        fragment2.resetSliders();
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account newValue) {
    }

    @Override
    public boolean hasChildOrders() {
        return false;
    }

    @Override
    public void updateSnapshotButton() {
        fragment2.updateSnapshotButton();
    }

    /**
     * Returns the same subscription object the fragment holds, so editor and subscription are one
     * instance.
     */
    @Override
    public ImpactOrderEditSubscription getEditor() {
        return fragment2.getSubscription();
    }

    /** Asks the order logic for new rules of the type; nothing goes out before the subscription exists. */
    public void requestOrderRules(OrderRulesType type) {
        ImpactOrderEditSubscription subscription = fragment2.getSubscription();
        if (subscription != null) {
            subscription.presenter.requestRules(type);
        }
    }

    /**
     * isOca and ocaWithParentOrder are ignored; the fragment builds the request the same way every
     * time.
     */
    @Override
    public Order createOrderRequest(boolean isOca, boolean ocaWithParentOrder) throws InvalidDataException {
        return fragment2.createOrderRequest();
    }

    @Override
    public RecordUpdatable getOptionalPreview() {
        // The preview slot is filled with the fragment's underlying record listenable.
        return fragment2.underlyingRecordListenable();
    }

    public String getPartitionId() {
        return fragment2.partitionId();
    }

    public boolean isEditMode() {
        return fragment2.isEditMode();
    }

    public boolean isOrderStatusMode() {
        return fragment2.isOrderStatusMode();
    }

    @Override
    public void refreshSummary() {

    }

    public void refreshEstimateLabel(String sl) {
        fragment2.refreshEstimateLabel(sl);
    }

    @Override
    public void refreshCosts() {

    }

    public void refreshTotalEstimate() {
        fragment2.refreshTotalEstimate();
    }

    @Override
    public String getDisplayName2() {
        return null;
    }

    public void refreshOrderTypeDecoration(Oe2OrderType value) {
        fragment2.refreshOrderTypeDecoration(value);
    }

    @Override
    public void updateMainOrderFromOrderData() {
        fragment2.updateMainOrderFromOrderData();
    }

    @Override
    public void showHSBCOrderDisclaimer(ConfigItem configItem) {
        fragment2.showHSBCOrderDisclaimer(configItem);
    }

    public String getContractDescription() {
        return fragment2.contractDescription();
    }
}
