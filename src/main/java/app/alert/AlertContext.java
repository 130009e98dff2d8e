/*
 * Host side of an alert screen: it supplies views, the activity, a logger and the AlertDelegate
 * that an AlertController works with.
 */
package app.alert;

import android.app.Activity;
import android.view.View;

import app.alerts.Alert;

import text.Logger;

public interface AlertContext {

  View findViewById(int id);

  Activity getActivity();

  <V extends View> V requireViewById(int id);

  Logger logger();

  void addContract();

  void updateFromAlertInfo(Alert alert);

  AlertDelegate subscription();

  void alertSubmited();
}
