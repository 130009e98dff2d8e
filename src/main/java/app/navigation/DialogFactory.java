/*
 * Builds the app's dialogs from integer codes and keeps two static slots for the current activity
 * and its class. createDialog switches on the code, mostly handing off to the helper class that
 * owns each dialog, and returns null for any code it does not list. The static slots are public
 * and shared by every instance and subclass.
 */
package app.navigation;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.alerts2.AlertUtils;
import app.quotes.FutureRollDialog;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.log.Uploader;
import atws.shared.util.BaseUIUtil;

import navigation2.AssoAuthenticator;

import resources.StringIds;

import utils.DialogMessage;

public abstract class DialogFactory {

    public static Class currentClass;
    public static Activity currentActivity;

    public DialogFactory() {
    }

    public static Class getCurrentClass() {
        return currentClass;
    }

    public static void setCurrentClass(final Class cls) {
        currentClass = cls;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(final Activity activity) {
        currentActivity = activity;
    }

    /**
     * False for a null activity or any activity that is not a ConfigMenuHost, since the instanceof
     * test guards the cast.
     */
    public static boolean hasConfigItems(Activity activity) {
        return (activity instanceof ConfigMenuHost) && ((ConfigMenuHost) activity).configItemsPresent();
    }

    /**
     * Ignores dialogInterface and removes code 76, the dialog built by case 76. Removing the
     * managed dialog makes the next show of code 76 build a new dialog, so the message is read
     * again instead of the old one reappearing.
     */
    public static void removeDialogOnDismiss(Activity activity, DialogInterface dialogInterface) {
        activity.removeDialog(76);
    }

    /**
     * dialogParams may be null only for codes that never read it. Codes 26 and 135 use it, and 26
     * reads the account string under "atws.act.order.account".
     */
    public Dialog createDialog(final int dialogCode, Bundle dialogParams, final Activity activity) {
        Dialog dialog;
        switch (dialogCode) {
            case 76:
                // The pending message is read from ActivityHost when the dialog is created; a null
                // message would throw at getText().
                final DialogMessage message = ActivityHost.getDialogMessage();
                dialog = BaseUIUtil.newAlertDialogBuilder(activity)
                        .setTitle(StringIds.DIALOG_TITLE)
                        .setMessage(message.getText())
                        .setPositiveButton(StringIds.OK, null)
                        .setOnDismissListener(dialogInterface -> removeDialogOnDismiss(activity, dialogInterface))
                        .create();
                break;
            case 45:
                dialog = LoginDialogs.createProgressDialog(activity);
                break;

            case 46:
                dialog = LoginDialogs.createSpinnerDialog(activity);
                break;

            case 9:
                dialog = Uploader.createProgressDialog(activity);
                break;

            case 10:
                dialog = Uploader.createDialog(activity);
                break;
            case 48:
                dialog = AssoAuthenticator.createSsoDialog(activity);
                break;
            case 206:
                dialog = AssoAuthenticator.createErrorDialog(activity);
                break;
            case 26:
                // The account string from the params becomes allocation data, and only its account
                // is passed on to the email dialog.
                AllocationDataHolder data = AllocationDataHolder.fromAccount(dialogParams.getString("atws.act.order.account"));
                dialog = AlertUtils.createAlertEmailDialog(activity, data.getAccount());
                break;
            case 60:
                dialog = FutureRollDialog.create(activity);
                break;
            case 135:
                // The contact-us request's error (ContactUsTask shows it under this id).
                dialog = atws.shared.activity.base.ContactUsTask.createErrorDialog(activity, dialogParams);
                break;
            case 3:
                // The logout of the nav menu (its logout button and item, and the logout link while offline): once
                // confirmed, the regular logout, which goes back to the login screen.
                dialog = BaseUIUtil.newAlertDialogBuilder(activity)
                        .setTitle(StringIds.LOGOUT_FROM_ACCOUNT)
                        .setMessage(atws.app.R.string.ARE_YOU_SURE)
                        .setPositiveButton(StringIds.OK, (d, which) -> atws.shared.app.LogoutHelper.logoutDefault(control.DisconnectReason.REGULAR))
                        .setNegativeButton(StringIds.CANCEL, null)
                        .create();
                break;
            default:
                // Unlisted codes yield null, which goes back to the caller unchanged.
                dialog = null;
                break;
        }

        return dialog;
    }

}
