/*
 * Base login screen for re-entering the password of the user who is already connected, used for
 * full-access login or relogin. The username is filled from the current connection and locked, and
 * focus goes to the password. A paid login first validates credentials through an access handler
 * and proceeds only when the returned user matches the connected user. Otherwise dialog 44 reports
 * the mismatch. Starting the login either relogs with the credentials or performs a fresh login,
 * then finishes the activity.
 */
package atws.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import atws.app.R;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.app.AppController;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.LoadedTokenDataList;

import control.ConnectionController;

import app.auth.token.AccessResultHandler;

import login.UserCredentials;

import utils.Logger2;

import app.bridge.ConnectionClient;

public abstract class BaseFullAccessLoginActivity<T extends LoginActLogic> extends LoginAbstractActivity<T> {

    /**
     * The field is disabled so the username cannot differ from the connected user.
     */
    @Override
    public void initUsername() {
        editUsername().setText(ConnectionClient.getInstance2().userName());
        editUsername().setEnabled(false);
    }

    /**
     * Static entry point used from the anonymous result handler to reach the private startLogin.
     */
    public static void startLoginWith(final BaseFullAccessLoginActivity activity, UserCredentials userCredentails) {
        activity.startLogin(userCredentails);
    }

    /**
     * Autofill is committed before the activity finishes. Relogin or a fresh controller login is
     * chosen by the logic's relogin flag.
     */
    private void startLogin(UserCredentials userCredentails) {
        BaseUIUtil.commitAutofill(this);
        final ConnectionClient client = ConnectionClient.getInstance2();
        if (m_logic.isRelogin()) {
            client.reloginWithCredentials(userCredentails);
        } else {
            client.loginController().login(userCredentails);
        }
        finish();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // Shown when the validated user differs from the connected one; OK only dismisses it.
            case 44:
                return BaseUIUtil.newAlertDialogBuilder(this).setMessage(R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER)
                                                         .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                                                         .create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The username is fixed, so the password is the field to fill.
        editPassword().requestFocus();
        m_logic.init();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        System.gc();
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList tokenData) {
        // When disconnected during a relogin, the activity finishes and credential validation
        // is skipped.
        if (!ConnectionController.getInstance().getSubscriptionManager().isConnected() && m_logic.isRelogin()) {
            finish();
            return;
        }

        // Validation reports through handleResult. A null or empty account is ignored. A matching
        // username starts the login, and a different one shows dialog 44 and keeps the screen
        // open.
        validatePaidUserCredentials(new AccessResultHandler(null, this) {

            @Override
            public void handleResult(UserCredentials account) {
                if (!UserCredentials.isNullOrEmpty(account)) {
                    if (Logger2.areEqual(account.userName(), ConnectionClient.getInstance2().userName())) {
                        BaseFullAccessLoginActivity.startLoginWith(BaseFullAccessLoginActivity.this, account);
                    } else {
                        BaseFullAccessLoginActivity.this.showDialog(44, null);
                    }
                }
            }
        });
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }

    /**
     * Leaving by back also discards any pending order held by the app controller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppController.getInstance().clearPendingOrder();
        moveVideoTaskToFrontIfNeeded();
    }
}
