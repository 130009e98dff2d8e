/*
 * Implements the OrderEntryView2 host interface on top of a BaseOrderEditFragment, so order fields
 * reach the fragment only through this interface. Most methods forward straight to the fragment. A
 * few read its arguments, its subscription or its data holder instead. Status and disclaimer texts
 * are run on the UI thread and stored as the holder's amount and total texts. Subclasses supply
 * the editor that getOrderPreviewData reads cost flags from.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import atws.shared.app.BaseTwsPlatform;

import app.contract.select.ContractSelectedParcelable;

import control.Record;

import app.flags.FlagSet;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

import records.RecordUpdatable;

/**
 * Adapts {@link BaseOrderEditFragment} to {@link OrderEntryView2} interface.
 */
public abstract class OrderEditHostAdapter implements OrderEntryView2 {
  public final BaseOrderEditFragment fragment;

  public OrderEditHostAdapter(BaseOrderEditFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public FlagSet getOrderPreviewData() {
    // Cost flags come from the subclass's editor. While getEditor returns null, there are no
    // preview flags.
    AbstractOrderEditor editor = getEditor();
    return editor != null ? editor.getCostFlags() : null;
  }

  @Override
  public ContractSelectedParcelable getOrderTemplate() {
    Fragment fragment = getFragment();
    if (fragment != null) {
      Bundle args = fragment.getArguments();
      if (args != null) {
        // The template is the parcelable stored in the fragment's arguments under this fixed key.
        // With no arguments, the result is null.
        return (ContractSelectedParcelable) args.getParcelable("atws.contractdetails.data.previous");
      }
    }

    return null;
  }

  @Override
  public BaseOrderEditFragment.EUCostsDownloadManagerMediator getEuCostsDownloadManagerMediator() {
    return fragment.downloadManagerMediator();
  }

  @Override
  public RecordUpdatable getMarginDetails() {
    return fragment;
  }

  @Override
  public void setStatusText(String statusText) {
    // The text is applied through runOnUiThread and ends up as the holder's amount text, not in a
    // separate status view.
    BaseTwsPlatform.runOnUiThread(() -> setHolderText(statusText));
  }

  public BaseOrderEditFragment getFragment() {
    return fragment;
  }

  /**
   * Does nothing while the fragment has no data holder.
   */
  public final void setHolderText(String text) {
    BaseOrderEntryDataHolder holder = fragment.dataHolder();
    if (holder != null) {
      holder.setAmountText(text);
    }
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    // Uses getOrCreateSubscription, so reading the rules can create the subscription. The cast
    // requires that subscription to be an AbstractOrderEditor.
    return ((AbstractOrderEditor) fragment.getOrCreateSubscription()).getRulesResponse();
  }

  @Override
  public ActivityResultLauncher createActivityLauncher(ActivityResultCallback callback) {
    // Registration goes through the fragment, so androidx requires this call before the fragment
    // is created.
    return fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
  }

  @Override
  public boolean hasPendingChanges() {
    // Pending changes here only means that the editor's dialog is showing. With no subscription,
    // the result is false.
    OrderSubscriptionLogic editor = (AbstractOrderEditor) fragment.getSubscription();
    return editor != null && editor.isDialogShowing();
  }

  @Override
  public View findViewById(int id) {
    return fragment.findViewById(id);
  }

  /**
   * Like setHolderText, this is skipped while there is no holder, but it fills the total text.
   */
  public final void setHolderValue(String text) {
    BaseOrderEntryDataHolder holder = fragment.dataHolder();
    if (holder != null) {
      holder.setTotalText(text);
    }
  }

  @Override
  public Activity getActivity() {
    return fragment.getActivity();
  }

  @Override
  public Activity getActivityIfSafe() {
    return fragment.getActivityIfSafe();
  }

  @Override
  public char side() {
    return fragment.side();
  }

  @Override
  public Record getRecord() {
    return fragment.record();
  }

  @Override
  public boolean isClosePosition() {
    return fragment.isClosePosition();
  }

  @Override
  public boolean isEditMode() {
    return fragment.isEditMode();
  }

  @Override
  public boolean isCloseSide() {
    return fragment.isCloseSide();
  }

  @Override
  public boolean isDataDelayed() {
    return fragment.isDataDelayed();
  }

  @Override
  public boolean isOvernight() {
    return fragment.isOvernight();
  }

  @Override
  public String orderOrigin() {
    return fragment.orderOrigin();
  }

  @Override
  public void processIbalgoParameters() {
    fragment.processIbalgoParameters();
  }

  @Override
  public void processIbalgoConfig() {
    fragment.processIbalgoConfig();
  }

  @Override
  public void processOrderRules(OrderRulesResponse rulesResponse, char orderSide) {
    fragment.processOrderRules(rulesResponse, orderSide);
  }

  @Override
  public void setDisclaimerText(String text) {
    // The disclaimer text is stored as the holder's total text, also on the UI thread.
    BaseTwsPlatform.runOnUiThread(() -> setHolderValue(text));
  }

  @Override
  public void requestOrderPreviewWithIbkrEuCostReport() {
    fragment.requestOrderPreviewWithIbkrEuCostReport();
  }

  @Override
  public void showAccountNotSelectedDialog() {
    fragment.showAccountNotSelectedDialog();
  }

  @Override
  public void showOcaRemoveDialog() {
    fragment.showOcaRemoveDialog();
  }

  @Override
  public void onOrderSubmitted(Long orderID, String generatedOrderRef) {
    fragment.onOrderSubmitted(orderID, generatedOrderRef);
  }

  @Override
  public void setOrderRulesType(OrderRulesType type) {
    // A new rules type is passed on as a secondary rules request, with false as the fragment's
    // second argument.
    fragment.requestSecondaryRules(type, false);
  }

  @Override
  public void showOrderConditionsRemoveDialog() {
    fragment.showOrderConditionsRemoveDialog();
  }

  @Override
  public RecordUpdatable getPreviewResult() {
    return fragment.snapshotListenable();
  }

  @Override
  public Record getRecordOrSnapshot() {
    return fragment.getRecordOrSnapshot();
  }

  /**
   * May return null; getOrderPreviewData then returns null.
   */
  public abstract AbstractOrderEditor getEditor();
}
