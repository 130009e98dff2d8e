/*
 * Runnable that installs a complete allocation snapshot into the controller, then refreshes
 * listeners and logs the resulting data. An empty snapshot is logged as an error and discarded. If
 * the current account is in the new data and may be selected, a pending snoozed login is finished
 * here. If it may not be selected, an error is logged and the refresh still happens.
 */
package control;

import account.Account;
import account.AllocationDataHolder;

import utils.Logger2;

public class AllocationUpdateTask implements Runnable {
    public final ControlLoginHandler handler;
    public final AllocationDataHolder holder;

    public AllocationUpdateTask(ControlLoginHandler controlLoginHandler, AllocationDataHolder allocationdataholder) {
        handler = controlLoginHandler;
        holder = allocationdataholder;
    }

    @Override
    public void run()
    {
        if (Logger2.isEmpty(holder.getAllocations()))
        {
            ConnectionController.getLogger(handler.controller).err("Control.onFaAllocationUpdate: empty allocation.");
            return;
        }
        ConnectionController.getAllocationData(handler.controller).setAllocationData(holder);
        Account account = ConnectionController.getCurrentAccountOf(handler.controller);
        Account account1 = null;
        if (account != null)
            account1 = AllocationDataHolder.findAccount(account.getId());
        if (account1 != null)
            if (ConnectionController.getAllocationData(handler.controller).canSelect(account1))
            {
                // cancel() returns true only if the timer had not fired yet, so the login
                // completes exactly once and this run ends early; with no task, or one that
                // already ran, control falls through to the refresh below.
                if (ControlLoginHandler.getSnoozeTask(handler) != null && ControlLoginHandler.getSnoozeTask(handler).cancel())
                {
                    ControlLoginHandler.getSnoozeTask(handler).completeLogin();
                    return;
                }
            } else
            {
                ConnectionController.getLogger(handler.controller).err((new StringBuilder("Control/onAccountsUpdate(...) - Previously selected account ["))
                        .append(account).append("] arrived, but not allowed to select.").toString());
            }
        ConnectionController.refreshListeners(handler.controller);
        ConnectionController.getLogger(handler.controller).log((new StringBuilder("Control.onFaAllocationUpdate:"))
                .append(ConnectionController.getAllocationData(handler.controller)).toString(), true);
    }
}
