package atws.shared.ui.component;

import android.content.Context;

import account.Account;

import control.ConnectionController;

import utils.Logger2;

/**
 * The step between choosing an account and using it: the account's warnings, then (when asked) the switch that makes it
 * the app's current account, which the connection's account listeners hear.
 */
public class AccountWarnings {

    public static void show(Account account, boolean switchAccount, Context context) {
        // The account data marks one warning: a status other than enabled.
        if (account.isRestricted()) {
            Logger2.log("AccountWarnings: account " + account.getNameOrId() + " is not enabled (status " + account.getStatus().code + ")");
        }
        if (switchAccount) {
            ConnectionController.setSelectedAccount(ConnectionController.getInstance(), account);
        }
    }
}
