/*
 * Cancels the host's order, either at once or at a time the user picks. cancelOrder shows
 * ManualCancelTimeDialog when the account supports manual cancel, and otherwise sends the cancel
 * with no time. The dialog's positive action reads the chosen time in milliseconds and goes
 * through the same sendCancel. sendCancel checks host.cancelIsAllowed, tells the host the cancel
 * started, and sends an OrderSubscriptionMessage for the host's order id through
 * ConnectionController, with replies going to the host's OrderListener.
 */
package atws.shared.activity.orders;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;
import control.ConnectionController;

import orders.OrderSubscriptionMessage;
import orders.OrderListener;

import utils.Logger2;

public class ManualCancelTimeHandler {

    public final ManualCancelHost host;

    public ManualCancelTimeHandler(ManualCancelHost host) {
        this.host = host;
    }

    public final void sendCancel(Long time) {
        if (host.cancelIsAllowed()) {
            // The host is told before the request is sent. When cancelling is not allowed, only a
            // warning is logged and the host hears nothing.
            host.cancelStarted();

            // A null time means no manual cancel time, which is the path cancelOrder takes for
            // accounts without manual cancel.
            OrderSubscriptionMessage result = OrderSubscriptionMessage.create(null, host.orderId(), null, time);
            ConnectionController.getInstance().sendOrderCancel(result, host.cancelOrderProcessor());
        } else {
            Logger2.warn("order cancel is not allowed");
        }
    }

    public final void onTimeChosen(ManualCancelTimeDialog dialog) {
        Long values = dialog.getValuesInMilliSeconds();
        sendCancel(values);
    }

    public final Runnable createTimeCallback(final ManualCancelTimeDialog dialog) {
        return () -> onTimeChosen(dialog);
    }

    public void attachListeners(ManualCancelTimeDialog dialog) {
        // Wires an existing dialog with the same positive, negative and dismiss callbacks that
        // showManualDialog gives a new one.
        setDialogListener(dialog, createTimeCallback(dialog), host.negativeCalBack());
    }

    public final void setDialogListener(ManualCancelTimeDialog dialog, Runnable positiveCallback, Runnable negativeCallback) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(positiveCallback, negativeCallback,
                host.dialogDismissListener()));
    }

    public final void showManualDialog(Account account) {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        // The listener is set before show, so the dialog has its callbacks from the moment it
        // appears.
        setDialogListener(dialog, createTimeCallback(dialog), host.negativeCalBack());
        dialog.setInitialArguments();
        FragmentManager fragmentManager = host.activity().getSupportFragmentManager();
        dialog.show(fragmentManager, "manualCancelTimeTag");
    }

    public void cancelOrder(Account account) {
        if (Account.supportsManualCancel(account)) {
            showManualDialog(account);
        } else {
            sendCancel(null);
        }
    }

    public interface ManualCancelHost {
        FragmentActivity activity();

        boolean cancelIsAllowed();

        OrderListener cancelOrderProcessor();

        void cancelStarted();

        DialogInterface.OnDismissListener dialogDismissListener();

        Runnable negativeCalBack();

        Long orderId();
    }
}
