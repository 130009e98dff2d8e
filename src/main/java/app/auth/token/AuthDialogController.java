/*
 * Builds the HTML help text for token authentication and shows the PIN and fingerprint dialog
 * fragments for the base controller. Two flags from BaseAuthDialogController pick one of four
 * resource texts, which are filled with lifetimes from StoredTokenAccessor and
 * TstAccessController. Each fragment is looked up by a fixed tag before a new one is made, so a
 * fragment the FragmentManager restored is reused. Every fragment gets the callback's uid as its
 * argument.
 */
package app.auth.token;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.PinAuthDialogFragment;
import atws.shared.util.BaseUIUtil;

import auth.AuthCallback;
import auth.BaseAuthDialogController;

import app.resources2.ResourceStrings;

import logging.TimedLogger;

import resources.StringIds;

/**
 * Shows the PIN and fingerprint authentication dialogs.
 */
public class AuthDialogController extends BaseAuthDialogController {
  /**
   * Shared logger with a fixed prefix, which initialize installs into the base controller for the
   * given Application.
   */
  public static final TimedLogger tstLogger = new TimedLogger("FAM TST: ", 2000L);

  public static void initialize(Application app) {
    BaseAuthDialogController.installLogger(tstLogger, app);
  }

  public static Dialog createDismissDialog(final Activity activity) {
    String msg = buildDialogMessage();
    Dialog msgBox = BaseUIUtil.createMessageDialog(activity, msg, null);
    msgBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialogInterface) {
        // Removing the managed dialog with id 129 on dismiss means a later request for that id
        // creates a new dialog instead of reusing this instance.
        activity.removeDialog(129);
      }
    });
    return msgBox;
  }

  public static String buildDialogMessage() {
    String msg;
    // The variants with extra info pass getHtml one more fragment, a double line break, than the
    // plain variants.
    if (BaseAuthDialogController.isAltMessageMode()) {
      if (BaseAuthDialogController.hasAltExtraInfo()) {
        msg = ResourceStrings.getHtml(StringIds.authInfoAltExtra,
          "<html><body><h3>",
          "</h3><p>",
          "<br/><br/>",
          "</p></body></html>");
      } else {
        msg = ResourceStrings.getHtml(StringIds.authInfoAlt,
          "<html><body><h3>",
          "</h3><p>",
          "</p></body></html>");
      }
    } else {
      if (BaseAuthDialogController.hasExtraInfo()) {
        msg = ResourceStrings.getHtml(StringIds.authInfoExtra,
          "<html><body><h3>",
          "</h3><p>",
          "<br/><br/>",
          "</p></body></html>");
      } else {
        msg = ResourceStrings.getHtml(StringIds.authInfo,
          "<html><body><h3>",
          "</h3><p>",
          "</p></body></html>");
      }
    }
    // The values fill the text's format specifiers in this order: token lifetime in minutes (10 or
    // 45), the TST lifetime in whole days by integer division (e.g. 172800000 / 86400000 = 2), and
    // the retention days.
    return String.format(msg, StoredTokenAccessor.lifetimeMinutes, TstAccessController.tstTtlMillis / 86400000L, TstAccessController.tokenRetentionDays);
  }

  public AuthDialogController(FragmentManager fragmentManager, AuthCallback callback) {
    super(fragmentManager, callback);

    // The FragmentManager may already hold a restored fingerprint fragment; it is pointed at this
    // controller's callback and given the uid again.
    FingerprintAuthDialogFragment fingerprintDialog = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag(
      "fingerprint_auth_fragment");

    if (fingerprintDialog != null) {
      fingerprintDialog.setFingerprintAuthCallback(callback);
      putUidArgument(fingerprintDialog);
    }
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(StringIds.authTitle);
  }

  @Override
  public void showPinDialog() {
    FragmentManager fragmentManager = getFragmentManager();
    // After state is saved, showing a DialogFragment commits a transaction that would throw, so
    // the request is dropped.
    if (fragmentManager.isStateSaved()) {
      return;
    }
    PinAuthDialogFragment pinDialog = (PinAuthDialogFragment) fragmentManager.findFragmentByTag(
      "pin_auth_fragment");
    // An existing fragment under the tag is left alone, so repeated calls never stack a second PIN
    // dialog.
    if (pinDialog == null) {
      pinDialog = new PinAuthDialogFragment();
      putUidArgument(pinDialog);
      pinDialog.show(fragmentManager, "pin_auth_fragment");
    }
  }

  @Override
  public void showFingerprintDialog() {
    FragmentManager fragmentManager = getFragmentManager();
    FingerprintAuthDialogFragment fingerprintDialog = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag(
      "fingerprint_auth_fragment");

    // Unlike the PIN dialog, the fingerprint fragment also gets the callback set directly before
    // it is shown.
    if (fingerprintDialog == null && !fragmentManager.isStateSaved()) {
      fingerprintDialog = createFingerprintFragment();
      fingerprintDialog.setFingerprintAuthCallback(getCallback());
      putUidArgument(fingerprintDialog);
      fingerprintDialog.show(fragmentManager, "fingerprint_auth_fragment");
    }
  }

  /**
   * Public and overridable, so a subclass may return another fragment; showFingerprintDialog sets
   * the callback and uid afterwards.
   */
  public FingerprintAuthDialogFragment createFingerprintFragment() {
    return new FingerprintAuthDialogFragment();
  }

  /**
   * Replaces any earlier arguments with a fresh Bundle holding only the callback's uid under
   * "atws.uid".
   */
  public final void putUidArgument(DialogFragment fragment) {
    Bundle args = new Bundle();
    args.putLong("atws.uid", getCallback().callUid());
    fragment.setArguments(args);
  }
}
