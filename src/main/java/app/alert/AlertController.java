/*
 * Runs an alert editing screen on top of an AlertContext and an AlertDelegate. It creates a
 * ContractController and passes the lifecycle calls to it: start, stop, bind on show, and prepare
 * on save. A contract is picked through launchPicker and comes back through onActivityResult,
 * which binds it into the delegate. Before the user leaves, checkAlert compares the current alert
 * with the delegate's order. If they differ, it asks the delegate to display the alert or shows
 * dialog 108. If they match, it calls the subclass's onProceed, but only when confirmation was
 * requested. pendingFlag and pendingCallback keep the arguments of the last checkAlert call.
 */
package app.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import atws.shared.persistent.FeatureIntro;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.alerts.Alert;
import app.alerts2.AlertUtils;
import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

public abstract class AlertController {

  public final AlertContext host;
  public final View rootView;
  public final AlertDelegate alertData;
  public final ContractController contractController;
  public final ScrollView scrollView;
  public final InputMethodManager inputMethodManager;

  public boolean pendingFlag; // last confirmOnSave value passed to checkAlert
  public Runnable pendingCallback; // runs once the alert is accepted

  /**
   * host is assigned before getActivity() is called on the next lines, because getActivity reads
   * it. The host layout must contain a ScrollView with id alert_scroll, since the lookup result is
   * cast and used at once.
   */
  public AlertController(final AlertContext androidFragment, AlertDelegate subscription) {
    host = androidFragment;
    alertData = subscription;

    contractController = new ContractController(androidFragment);
    rootView = androidFragment.findViewById(ViewIds.alert_root);
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    scrollView = (ScrollView) androidFragment.findViewById(ViewIds.alert_scroll);
    scrollView.setOnTouchListener((v, event) -> {
      // Hide the keyboard on touch down.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        inputMethodManager.hideSoftInputFromWindow(scrollView.getApplicationWindowToken(), 0);
      }
      // Returning false leaves the touch unconsumed, so the ScrollView still scrolls after the
      // keyboard is hidden.
      return false;
    });
  }

  /**
   * 108 is the id of the error dialog that onCreateDialog builds and checkAlert shows.
   */
  public static void removeDialog(Activity activity) {
    activity.removeDialog(108);
  }

  public void launchPicker() {
    // The picker gets a one-element array holding the BAG code. Its result comes back to
    // onActivityResult under RequestCodes.SELECT_CONTRACT.
    final Intent contractPickerIntent = SelectContractIntents.newSelectContractIntent(getActivity(), true, new String[]{SecType.BAG.getCode()}, null);
    getActivity().startActivityForResult(contractPickerIntent, RequestCodes.SELECT_CONTRACT);
  }

  public void refreshContracts() {
    contractController.updateContract(alertData.getCurrentAlert());
  }

  /**
   * Only a futures contract triggers refreshAlert. For any other type, the work ends with the
   * binding and subscription cancel done in onActivityResult.
   */
  public final void onAlertResult(ContractSelectedParcelable ip) {
    SecType quoteType = SecType.fromCode(ip.getQuoteItem().getSecType());
    if (SecType.FUTURES.equals(quoteType)) {
      alertData.refreshAlert();
    }
  }

  public final Activity getActivity() {
    return host.getActivity();
  }

  /**
   * Returns true when the contract is invalid, or when the subscription is restricted and the
   * alert is inactive. Otherwise a non-empty email decides the result by its validity, and an
   * empty or null email falls back to a.isValid().
   */
  public final boolean shouldSkip(final Alert a) {
    if (!contractController.isValid()) {
      return true;
    }
    final String newOptAccount = a.getEmail();
    if (ConnectionController.getInstance().getSubscriptionManager().isRestricted() && !a.isActive())
      return true;
    return StringUtils.isNotEmpty(newOptAccount) ? AlertUtils.isValidEmail(newOptAccount) : a.isValid();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other request code, a non-OK result or null data is ignored.
    if ((requestCode == RequestCodes.SELECT_CONTRACT) && (Activity.RESULT_OK == resultCode) && (data != null)) {
      ContractSelectedParcelable ip = null;
      final Bundle extras = data.getExtras();
      // ip stays null when the intent has no extras, and then nothing is bound.
      if (extras != null) {
        ip = ContractSelectedParcelable.fromIntent(data);
      }

      if (ip != null) {
        // The new contract is bound into the delegate first, then the old subscriptions are
        // cancelled, and only then is the futures check made.
        alertData.bindUiRecord(ip);
        contractController.cancelSubscriptions();
        onAlertResult(ip);
      }
    }
  }

  /**
   * Returns true when there is nothing unsaved: a null alert, or an alert equivalent to the
   * delegate's order. The arguments are stored first so onProceed and the display request can use
   * them.
   */
  public boolean checkAlert(boolean confirmOnSave, Runnable onProceedRunnable) {
    pendingFlag = confirmOnSave;
    pendingCallback = onProceedRunnable;

    Alert a = alertData.getCurrentAlert();
    if (a == null) {
      if (confirmOnSave) {
        onProceed();
      }
      return true;
    }
    // applyContract runs before the equivalence check, so the comparison sees the alert after the
    // contract controller has acted on it.
    contractController.applyContract(a, false);
    final boolean newAlert = !AlertUtils.isAlertEquivalent(alertData.getOrder(), a);
    if (newAlert) {
      if (shouldSkip(a)) {
        // With no callback supplied, a default one that calls onProceed is created and kept in
        // pendingCallback.
        if (pendingCallback == null) {
          pendingCallback = new Runnable() {
            @Override
            public void run() {
              onProceed();
            }
          };
        }
        // The display request always passes false, whatever confirmOnSave was.
        alertData.requestAlertDisplay(false, pendingCallback);
      } else {
        host.getActivity().showDialog(108);
      }
    } else if (confirmOnSave) {
      onProceed();
    }
    return !newAlert;
  }

  public abstract void onProceed();

  /**
   * Only ids 72 and 108 are handled; any other id returns null.
   */
  public Dialog onCreateDialog(int id, final Activity activity) {
    switch (id) {
      case 72:
        return alertData.createDialog();
      case 108:
        // The message switches to the restricted text when the subscription is restricted. Closing
        // the dialog removes it through removeDialog.
        return BaseUIUtil.createSimpleDialog(activity, ResourceStrings.getString(
            ConnectionController.getInstance().getSubscriptionManager().isRestricted() ? StringIds.alert_error_restricted : StringIds.alert_error),
            () -> removeDialog(activity));
    }
    return null;
  }

  public void onStart() {
    contractController.start();
  }

  /**
   * Back is always consumed, and it runs checkAlert with confirmation and no callback. checkAlert
   * stores the same two values again itself.
   */
  public boolean onKeyDown(int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      pendingFlag = true;
      pendingCallback = null;
      checkAlert(true, null);
      return true;
    }

    return false;
  }

  public void onStop() {
    contractController.stop();
  }

  public void onShown() {
    rootView.requestFocus();
    // The feature intro is marked shown only once.
    if (!FeatureIntro.MTA.isShown())
      FeatureIntro.MTA.markShown();

    showAlert(alertData.getCurrentAlert());
    contractController.bind(alertData);
  }

  public void showAlert(final Alert a) {
    contractController.updateContract(a);
  }

  /**
   * Nothing is written into outState. prepareSave runs before the contract is applied with true.
   * When no alert is loaded yet, only a warning is logged.
   */
  public void onSaveState(Bundle outState) {
    contractController.prepareSave(alertData);

    final Alert a = alertData.getCurrentAlert();
    if (a != null) {
      contractController.applyContract(a, true);
    } else {
      Logger2.warning("onSaveInstanceStateGuarded MTA alert not yet loaded");
    }
  }
}
