/*
 * Keeps the account details model for the currently selected account and delivers it to an
 * AccountDetailsFragment host. onSubscribe registers an account listener and requests details for
 * the current account. Selecting an account notifies the host and sends a new request. Each
 * response is decoded from the message body, parsed into an AccountDetailsModel, cached for
 * accountDetails(), and posted to the host on the UI thread. onUnsubscribe only removes the
 * listener.
 */
package atws.impact.account.details

import app.tagging.FieldTags
import account.Account
import account.AccountKey
import account.AccountListener
import android.app.Activity
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription
import control.ConnectionController
import text.StringUtils
import org.json.JSONObject
import utils.Logger2
import subscription.BaseSubscriber
import messages.FixMessage

class AccountDetailsSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {

    /**
     * Null until the first valid response arrives; each later response replaces it.
     */
    private var accountDetails: AccountDetailsModel? = null
    /**
     * The account last requested, used to skip duplicate requests.
     */
    private var selectedAccount: Account? = null

    private val accountListener = object : AccountListener {
        override fun onAccountChanged() {
            onAccountUpdated()
        }

        // The host is notified before the new request goes out, so the fragment reacts to the
        // switch before fresh data arrives.
        override fun accountSelected(account: Account?) {
            onAccountUpdated()
            subscribeAccount(account)
        }
    }

    private val responseCallback = object : BaseSubscriber() {
        override fun onError(errorMessage: String?) {
            Logger2.err("Impact request account details failed: $errorMessage")
        }

        override fun onMessage(message: FixMessage?) {
            val data = FieldTags.ACCOUNT_DETAILS.decode(message?.body())
            // Invalid data is ignored, which leaves the cached model unchanged.
            if (StringUtils.isValid(data)) {
                val json = JSONObject(data)
                accountDetails = AccountDetailsModel.Parser.parse(json)
                val host = host()
                // The model is cached even when there is no fragment host or activity to receive
                // it, so accountDetails() can still return it later.
                if (host is AccountDetailsFragment) {
                    (activity() as BaseActivity<*>?)?.runOnUiThread {
                        host.updateModel(accountDetails)
                    }
                }
            }
        }
    }

    fun accountDetails(): AccountDetailsModel? = accountDetails

    fun subscribeAccount(account: Account?) {
        // A null account, or the same account that was already requested, sends nothing. For
        // example, selecting the current account again sends no second request.
        if (account != null && !StringUtils.isSameAccount(account, selectedAccount)) {
            selectedAccount = account
            ConnectionController.getInstance().sendMessage(AccountKey.create(account.accountId, "I"), responseCallback)
        }
    }

    private fun onAccountUpdated() {
        val host = host()
        if (host is AccountDetailsFragment) {
            runInUiThread { host.onAccountChanged() }
        }
    }

    override fun onBindActivity(activity: Activity?) = onActivityStarted(activity as BaseActivity<*>?)

    override fun onUnbindActivity(activity: Activity?) = onActivityReady(activity as BaseActivity<*>?)

    open fun onActivityStarted(activity: BaseActivity<*>?) {
        return
    }

    open fun onActivityReady(activity: BaseActivity<*>?) {
        return
    }

    override fun onSubscribe() {
        ConnectionController.getInstance().addAccountListener(accountListener)
        subscribeAccount(ConnectionController.getInstance().currentAccount)
    }

    override fun onUnsubscribe() {
        ConnectionController.getInstance().removeAccountListener(accountListener)
    }
}
