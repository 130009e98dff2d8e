/*
 * Hosts a transactions web app fragment and shows or hides a login panel over it according to the
 * session's access level. createFragment, getFragmentTag and getFragmentContainerId give the base
 * container the web fragment, its tag and the view it goes into, while this class supplies the
 * layout and the access hooks. The panel is shown on resume when the session is read-only, and
 * shown again when the web app reports that read/write access is needed. It is hidden once the web
 * app reports it has loaded, and its log-in button starts SSO authentication through the
 * subscription.
 */
package atws.activity.jaltavio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.counters.TransactionsSubscription
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import control.AllowedFeatures
import control.ConnectionController

/**
 * Loads TransactionsWebappFragment
 * Switches visibility between read-only access panel and TransactionsWebappFragment
 */
class TransactionsContainerFragment : Gen2WebViewFragmentContainer<TransactionsSubscription>(), ConfigMenuHost {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = TransactionsSubscription(key)

    override fun getFragmentTag() = WEB_APP_FRAGMENT_TAG

    /**
     * Impact builds get a read-only header plus an explanatory body; other builds get only the
     * log-in header and an empty body, which also wipes any prompt set by onLoginCanceled.
     */
    private fun configureLoginView(readOnlyHeaderView: TextView?, readOnlyTextView: TextView?) {
        if (AllowedFeatures.isImpactBuild()) {
            readOnlyHeaderView?.setText(R.string.IMPACT_READ_ONLY_MODE)
            readOnlyTextView?.setText(R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)
        } else {
            readOnlyHeaderView?.setText(R.string.LOG_IN_TO_VIEW_TRANSFERS)
            readOnlyTextView?.text = ""
        }
    }

    override fun createFragment(args: Bundle): Gen2WebViewFragment {
        return TransactionsWebappFragment().apply {
            arguments = args
        }
    }

    override fun getFragmentContainerId() = R.id.transactions_webapp_container

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.transactions_container_fragment, container, false)
        val readOnlyHeaderView: TextView? = view.findViewById(R.id.read_only_header)
        val readOnlyTextView: TextView? = view.findViewById(R.id.read_only_text)
        configureLoginView(readOnlyHeaderView, readOnlyTextView)
        // Before a subscription exists the safe call skips the tap, so nothing happens.
        view.findViewById<Button>(R.id.log_in).setOnClickListener { subscription?.beginSsoAuth() }
        return view
    }

    /**
     * Replaces the body text with an authentication prompt, which stays until configureLoginView
     * runs again from onRwAccessRequired.
     */
    fun onLoginCanceled() {
        (findViewById(R.id.read_only_text) as TextView).setText(R.string.PLEASE_AUTHENTICATE_TO_SEE_TRANSFERS)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Visibility is recomputed on every resume, so the panel follows any change to read-only
        // access made while paused.
        findViewById(R.id.login_container)?.visibility =
            if (ConnectionController.instance().sessionInfo().isReadOnlyAccess()) View.VISIBLE else View.GONE
    }

    /**
     * Shows the panel whatever the session state and resets both texts.
     */
    override fun onRwAccessRequired() {
        findViewById(R.id.login_container)?.visibility = View.VISIBLE
        configureLoginView(
            findViewById(R.id.read_only_header) as TextView?,
            findViewById(R.id.read_only_text) as TextView?
        )
    }

    /**
     * A later resume shows the panel again if the session is still read-only.
     */
    override fun onWebAppLoaded() {
        findViewById(R.id.login_container)?.visibility = View.GONE
    }

    companion object {
        /**
         * Tag returned by getFragmentTag for the web fragment.
         */
        const val WEB_APP_FRAGMENT_TAG = "TransactionsWebAppFragment"
    }
}
