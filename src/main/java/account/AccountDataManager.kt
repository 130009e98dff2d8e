package account

import control.ConnectionController

/**
 * The account data of the session. After a login it is asked again: the sub-accounts of the current account
 * (the allocation data that the account screens show).
 */
class AccountDataManager {
    companion object {
        fun reload() {
            val controller = ConnectionController.instance()
            val account = controller.currentAccount() ?: return
            controller.getAllocationDataHolder().getRequestManager()
                .request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, account)
        }
    }
}
