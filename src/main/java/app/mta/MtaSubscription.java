/*
 * Adapts a delegating subscription to the alert delegate by forwarding alert state, option, dialog
 * and subscribe calls to one MtaSubscriptionLogic. The constructor takes that logic from
 * getModel(), which should be the object createModel builds for the activity host. Boolean options
 * pass through by integer field id unchanged.
 */
package app.mta;

import android.app.Dialog;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import atws.shared.subscription.DelegatingSubscription;

import app.alert.AlertDelegate;
import app.alert.MtaSubscriptionLogic;
import app.alerts.Alert;
import app.alerts2.AlertPresenter;
import app.contract.select.ContractSelectedParcelable;

import fyi.FyiItem;

public class MtaSubscription extends DelegatingSubscription implements AlertDelegate {

  /**
   * Cast from getModel() at construction; the forwarding methods below all go through it.
   */
  public final MtaSubscriptionLogic controller;

  public MtaSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
    // The cast assumes getModel() returns what createModel built; any other model type throws
    // ClassCastException here.
    controller = (MtaSubscriptionLogic) getModel();
  }

  @Override
  public AlertPresenter createModel(ActivityHost activityHost) {
    return new MtaSubscriptionLogic(activityHost);
  }

  @Override
  public FyiItem getAlertState() {
    return controller.getFyiSetting();
  }

  @Override
  public Alert getCurrentAlert() {
    return controller.getAlertInfo();
  }

  @Override
  public void refreshAlert() {
    // A refresh re-shows the roll dialog rather than reloading alert data.
    controller.showRollDialog();
  }

  @Override
  public void requestAlertDisplay(boolean silent, Runnable runnable) {
    controller.saveAlert(silent, runnable);
  }

  @Override
  public String loggerName() {
    return "MtaSubscription";
  }

  @Override
  public Boolean getBooleanState(int field) {
    return controller.getOption(field);
  }

  @Override
  public void bindUiRecord(ContractSelectedParcelable contract) {
    controller.addAlertLine(contract);
  }

  @Override
  public void setBooleanState(int field, Boolean isUncheck) {
    controller.setOption(field, isUncheck);
  }

  @Override
  public void updateDialogs() {
    // Read before super.updateDialogs() so the controller is handed the state as it was before this
    // update.
    ActivityHost.SubscriptionState state = getCurrentState();
    super.updateDialogs();
    controller.onSettingsChanged(state);
  }

  @Override
  public Dialog createDialog() {
    return controller.getDialog();
  }

  @Override
  public void subscribe() {
    controller.subscribe();
  }

  @Override
  public void unsubscribe() {
    controller.unsubscribe();
  }
}
