/*
 * Opens the transactions server request in a single-sign-on web view and narrows its container to
 * the transactions container type.
 */
package app.counters

import app.sso.SsoAuthBaseFragment
import atws.activity.base.ActivityHost
import atws.activity.jaltavio.TransactionsContainerFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.BaseClient
import ssoserver.ServerRequest

class TransactionsSubscription(key: SubscriptionKey) : SsoAuthBaseFragment(ServerRequest.TRANSACTIONS, key) {

    override fun getWebViewContainer(): TransactionsContainerFragment? = super.getWebViewContainer() as TransactionsContainerFragment?

    override fun getFragment(): ActivityHost? = getWebViewContainer()

    override fun onFragmentAttached(fragment: ActivityHost) {
        super.onFragmentAttached(fragment)
        // When an auth task exists and the client is offline after a cancelled login, the
        // container is told, so it reacts to the cancellation.
        if (!hasNoAuthTask() && BaseClient.getInstance().isOffline && BaseClient.getInstance().wasLoginCanceled()) {
            getWebViewContainer()?.onLoginCanceled()
        }
    }

}
