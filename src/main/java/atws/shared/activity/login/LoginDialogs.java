/*
 * Builds the dialogs used around login: a notice, a warning and a retry ConfirmDialog, a spinner
 * and a themed progress dialog. Notice and warning text has the ${mobileTws} placeholder resolved
 * and then goes through decorateDialog, which chooses the buttons from whether an SSO token is
 * present in the login intents. The retry dialog sets its own buttons and runs the caller's action
 * on the session. startSsoLogin is the shared entry both decorateDialog's SSO button and callers
 * can use to open browser SSO login.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.util.TypedValue;

import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.BaseUIUtil;

import app.navigation.NavigationHub;

import app.resources2.ResourceStrings;

import navigation2.AssoAuthenticator;

import resources.DimenIds;
import resources.StringIds;

import ssoserver.ServerRequest;

import text.StringUtils;

import ui.dialog.CapErrorDialog;
import ui.dialog.ConfirmDialog;
import dialogs.RetryDialog;

import strings.AppStrings;

public abstract class LoginDialogs {

    /**
     * With an SSO token the dialog gets an SSO-login button in the negative slot and Cancel in the
     * positive slot; otherwise only an OK button with no action. The OK action is set to null in
     * both cases.
     */
    public static ConfirmDialog decorateDialog(final Activity activity, ConfirmDialog dialog) {
        boolean isLoginWithSso = StringUtils.isNotEmpty(NavigationHub.getLoginIntents().getSsoToken());

        if (isLoginWithSso) {
            dialog.setNegativeButton(AppStrings.getString(AppStrings.SSO_LOGIN_BUTTON), () -> startSsoLogin(activity));
            dialog.setPositiveButton(ResourceStrings.getString(StringIds.cancel), null);
        } else {
            dialog.setNegativeButton(ResourceStrings.getString(StringIds.ok), null);
        }
        dialog.setOkAction(null);
        return dialog;
    }

    /**
     * Create dialog which notify user about important notice
     */
    public static ConfirmDialog createNoticeDialog(final Activity activity) {
        // Id 47 with no title; the notice text gets its ${mobileTws} placeholder resolved.
        ConfirmDialog dialog = new ConfirmDialog(activity, 47, false, false, null);
        String mobileTws = AppStrings.replacePlaceholder(
                AppStrings.getString(AppStrings.NOTICE_MESSAGE), "${mobileTws}");
        dialog.setMessage(mobileTws);
        return decorateDialog(activity, dialog);
    }

    /**
     * Create dialog which warns the user
     */
    public static ConfirmDialog createWarningDialog(final Activity activity) {
        // Id 42 with the warning title.
        ConfirmDialog dialog = new ConfirmDialog(activity, 42, false, false, AppStrings.getString(AppStrings.WARNING_TITLE));
        String mobileTws = AppStrings.replacePlaceholder(
                AppStrings.getString(AppStrings.WARNING_MESSAGE), "${mobileTws}");
        dialog.setMessage(mobileTws);
        return decorateDialog(activity, dialog);
    }

    /**
     * Creates a RetryDialog whose retry button runs the given action on the session.
     */
    public static ConfirmDialog createRetryDialog(final Activity activity, final Runnable retryAction) {
        // Id 41. Retry sits in the negative slot and runs retryAction through runOnSession; the
        // dismiss button in the positive slot has no action. It skips decorateDialog, so SSO
        // buttons never appear here.
        ConfirmDialog dialog = new RetryDialog(activity, 41, false, false, AppStrings.getString(AppStrings.RETRY_TITLE));
        String mobileTws = AppStrings.replacePlaceholder(
                AppStrings.getString(AppStrings.RETRY_MESSAGE), "${mobileTws}");
        dialog.setMessage(mobileTws);

        Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
                NavigationHub.getLoginIntents().runOnSession(retryAction);
            }
        };
        dialog.setNegativeButton(AppStrings.getString(AppStrings.RETRY_BUTTON), cancelAction);
        dialog.setPositiveButton(AppStrings.getString(AppStrings.RETRY_DISMISS_BUTTON), null);
        dialog.setOkAction(null);
        return dialog;
    }

    public static CapErrorDialog createSpinnerDialog(Activity owner) {
        return new CapErrorDialog(owner, 0);
    }

    public static ProgressDialog createProgressDialog(Activity owner) {
        // Resolves the theme attribute to a style resource id for the dialog; passing true follows
        // attribute references to the final resource.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = owner.getTheme();
        theme.resolveAttribute(DimenIds.progress_dialog_theme, typedValue, true);
        ProgressDialog dialog = new SafeProgressDialog(owner, typedValue.resourceId);
        dialog.setMessage(AppStrings.getString(AppStrings.PROGRESS_MESSAGE));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(50); // half way
        return dialog;
    }

    public static void startSsoLogin(Activity activity) {
        AssoAuthenticator.openSsoByBrowserType(activity, ServerRequest.SSO_LOGIN);
    }
}
