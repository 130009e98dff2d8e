package atws.shared.ui.component;

import account.Account;

import android.content.Context;

import control.ConnectionController;

/**
 * Makes an account chosen in a chooser the app's current account.
 */
public class AccountChanger {

    /**
     * With sendChangeRequest the change goes out to the account listeners (which ask for the new
     * account's data), and the previous account is kept to go back to. Without it nothing changes:
     * the chooser only reports the choice to its host.
     */
    public static void changeAccount(Account account, boolean sendChangeRequest, Context context) {
        if (account == null || !sendChangeRequest) {
            return;
        }
        ConnectionController controller = ConnectionController.getInstance();
        Account current = controller.currentAccount();
        if (current != null && !current.equals(account)) {
            controller.setPreviousAccount(current);
        }
        ConnectionController.setSelectedAccount(controller, account);
    }
}
