/*
 * Runnable that asks the controller's allocation request manager first for global models and then
 * for groups and profiles, passing no extra argument with either request.
 */
package control;

import account.AllocationDataRequestManager;

public class AllocationRequestTask implements Runnable {
    public final ControlLoginHandler handler;

    public AllocationRequestTask(ControlLoginHandler controlLoginHandler) {
        handler = controlLoginHandler;
    }

    @Override
    public void run() {
        final AllocationDataRequestManager requestManager = handler.controller.getAllocationDataHolder().getRequestManager();
        requestManager.request(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null);
        requestManager.request(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null);
    }
}
