package app.alert;

import android.app.Dialog;

import app.alerts.Alert;

import app.contract.select.ContractSelectedParcelable;

import fyi.FyiItem;

/**
 * Provides interface for exchange data between {@link AlertController} and {@link AlertContext}
 * to change some data in {@link AlertController}
 */
public interface AlertDelegate {

  Alert getOrder();

  FyiItem getAlertState();

  Alert getCurrentAlert();

  void refreshAlert();

  /**
   * AlertController.checkAlert passes false here, along with the pending runnable that defaults to
   * onProceed.
   */
  void requestAlertDisplay(boolean confirmOnSave, Runnable onProceedRunnable);

  /**
   * Boxed Boolean, so a returned value can be null.
   */
  Boolean getBooleanState(int forEditField);

  void bindUiRecord(ContractSelectedParcelable ip);

  void setBooleanState(int forEditField, Boolean newVal);

  Dialog createDialog();

}
