/*
 * Contract between the order-entry screen and the fields and helpers that drive it, extending
 * OrderPanelHost and OrderEntryCallbacks. Implementers expose the order's state: id, rules,
 * record, side, allocation, and the edit, overnight and close flags. They also take commands such
 * as refreshing the summary and costs, requesting previews, and showing help or warning dialogs. A
 * few members have defaults: getOptionalPreview, getCustomLabel and getSelectedAccounts return
 * null, onRecordUpdated does nothing, and getAccountName returns getOrderRules.
 */
package atws.shared.activity.orders;

import account.Account;
import account.Account2;

import cqe.ConfigItem;

import control.Record;

import app.flags.FlagSet;
import app.flags.OrderPreviewModel;

import java.util.Collection;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

import records.RecordUpdatable;

public interface OrderEntryView2 extends OrderPanelHost, OrderEntryCallbacks {
    String getOrderId();

    Account getAllocation();

    BaseOrderEditFragment.EUCostsDownloadManagerMediator getEuCostsDownloadManagerMediator();

    RecordUpdatable getMarginDetails();

    void setStatusText(String status);

    void reloadOrderDetails();

    void setOrderRulesType(OrderRulesType type);

    /**
     * Null unless an implementer overrides it, so callers must check the result.
     */
    default RecordUpdatable getOptionalPreview() {
        return null;
    }

    boolean allowOvernightTradingSwitch();

    void cashQuantityAdShown(boolean bValue);

    boolean cashQuantityAdShown();

    void checkButtons();

    void clearFailedOrderState();

    void collapseOrderPreview();

    void showFractionalSharesHelpDialog();

    OrderRulesResponse getOrderRules();

    /**
     * The order rules that pick the order's account (DefaultTradeAccountManager.resolveSelection takes the account
     * preset of the rules): the entry's order rules.
     */
    default OrderRulesResponse getAccountName() {
        return getOrderRules();
    }

    boolean hasPendingChanges();

    FlagSet getOrderPreviewData();

    Record getRecord();

    boolean hasChildOrders();

    RecordUpdatable getPreviewResult();

    void invokeMidPriceHelpDialog();

    boolean isBag();

    boolean isClosePosition();

    /** The screen edits an existing order (it has the order's id). */
    boolean isEditMode();

    boolean isCloseSide();

    boolean isDataDelayed();

    boolean isOcaValidationPreviewRequestInProcess();

    boolean isOvernight();

    void refreshSummary();

    void refreshCosts();

    void onAccountsListChanged();

    void onOCAValidationPreviewResult(OrderPreviewModel.OrderPreviewInfo result);

    void onQuantityChanged(Double q);

    void openTradingSettingsActivity(boolean openOrderDisplayMode);

    void openTradingSettingsOnDecisionMakerPage();

    String orderOrigin();

    void requestClarification();

    void requestOrderPreview();

    void requestOrderPreviewWithIbkrEuCostReport();

    void resetSliders();

    void setBuyingPowerAvailableFunds(CellHolder holder);

    void setFundsOnHold(String text, Account2 account);

    void setPricePanelVisibility(boolean b);

    void sharesAdShown(boolean bValue);

    boolean sharesAdShown();

    void showHSBCOrderDisclaimer(ConfigItem context);

    void showManualOrderTimeWarningDialog(Account account);

    void showMidPriceHelpDialog();

    void showPresetInfo();

    /**
     * Returns a primitive char, unlike OrderDataAccessor.side, which returns a nullable Character.
     */
    char side();

    void switchOvernightTrading(boolean overnightTrading);

    void syncPageConfigMenu();

    void setDisclaimerText(String descr);

    void updateFractionsAd();

    void updateSnapshotButton();


    /**
     * Redeclares a method inherited from a parent interface with the same signature; implementers
     * still have to provide it.
     */
    @Override
    void setAccount(Account bean);

    default String getCustomLabel() {
        return null;
    }


    /**
     * The default ignores the update; implementers override it to react to a record change and its
     * message.
     */
    default void onRecordUpdated(Record r, String message) {

    }

    /**
     * Returns a raw Collection; the default null means no account selection is provided.
     */
    default Collection getSelectedAccounts() {
        return null;
    }
}
