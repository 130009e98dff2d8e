/*
 * Shows a bottom sheet that tells the user an item belongs to event trading. When event-contract
 * SSO is enabled, the sheet also offers a button that opens that flow. Subclasses supply the
 * parcelable data, the SSO parameters and the tag. The base class owns the inflated view, a lazily
 * built SimpleSubscription keyed by that tag, and a FragmentLogic that receives the lifecycle
 * calls. The subscription is created in onCreateViewGuarded, filled in onViewCreated and dropped
 * in onDestroy. The text setters need the views bound here first, so subclasses call them after
 * super.onViewCreated.
 */
package atws.impact.app.eventtrader

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.resources2.ResourceStrings
import atws.activity.base.ActivityHost
import atws.activity.base.ActivityUiHost
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.subscription.SimpleSubscription
import control.ConnectionController
import navigation2.AssoAuthenticator
import ssoserver.ServerRequest
import utils.FeaturesHelper

abstract class EventTraderBottomSheetDialog<T : Parcelable> : TwsBottomSheetDialogFragment(), ActivityHost {

    /**
     * These views are lateinit and bound in onViewCreated. Calling setTitle, setSubtitle or
     * setMessage before then throws UninitializedPropertyAccessException.
     */
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView
    /**
     * Null until getSubscription first runs, and null again after onDestroy.
     */
    private var m_subscription: SimpleSubscription? = null
    private val m_logic = FragmentLogic(this)
    private lateinit var m_content: View
    /**
     * Cached so the subscription keeps one key for its lifetime. It is cleared together with the
     * subscription in onDestroy.
     */
    private var m_subscriptionKey: SubscriptionKey? = null

    abstract fun subscriptionData(): T
    abstract fun ssoParams(): Map<String, String>
    abstract fun tag(): String

    /** The sheet keeps no files, so storage permissions don't concern it. */
    override fun storagePermissionsChanged(permissionsAreGranted: Boolean) {}

    fun setTitle(title: String) {
        m_title.text = title
    }

    fun setSubtitle(subtitle: String) {
        m_subtitle.text = subtitle
    }

    fun setMessage(message: String) {
        // With event-contract SSO disabled, the passed message is ignored and a not-supported text
        // naming the exchange is shown instead. This matches the hidden open button in
        // onViewCreated.
        m_message.text = if (!ConnectionController.getInstance().subscriptionManager.eventContractsSsoEnabled()) ResourceStrings.getString(
            R.string.FORECAST_TRADER_IS_NOT_SUPPORTED_AB,
            FeaturesHelper.ExchangeNameFormatter.format(false)
        ) else message
    }

    /**
     * The tag used here is also the first part of the subscription key.
     */
    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, tag())
    }

    /**
     * Builds and caches on the first call. Later calls return that same instance until onDestroy
     * clears it.
     */
    override fun getSubscription(): BaseSubscription {
        return m_subscription ?: SimpleSubscription(subscriptionKey())
            .also { m_subscription = it }
    }

    /**
     * Unlike getSubscription, this never creates a subscription, so it returns null before
     * creation or after onDestroy.
     */
    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return m_logic.safeFragmentActivity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before inflating so the subscription exists by onViewCreated. There, setData goes
        // through the nullable field and would be skipped if the field were still null.
        getSubscription()
        m_content =
            inflater.inflate(R.layout.impact_event_trader_bottom_sheet, container, false)

        val openEventTraderButton = m_content.findViewById<TextView>(R.id.et_open)
        openEventTraderButton?.text = FeaturesHelper.ExchangeNameFormatter.format(false)

        return m_content
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing both fields makes the next getSubscription build a fresh key from the
        // then-current activity.
        m_subscriptionKey = null
        m_subscription = null
    }

    /**
     * The lifecycle hooks only forward to FragmentLogic. onDestroyView detaches the subscription,
     * onPause calls onSaveState, onResume calls onFragmentResume, onSaveInstanceState calls
     * onFragmentPause and onStop calls onFragmentDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.detachSubscriptionFromFragment()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    override fun onPrepareDialog(i: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onFragmentPause()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentDestroy()
    }

    private fun subscriptionKey(): SubscriptionKey {
        // When attached, the key joins the tag with the host activity's own key; without an
        // activity it is the tag alone. The host must implement ActivityUiHost or the cast throws
        // ClassCastException. Only the first result is cached, so a tag-only key stays in use
        // until onDestroy.
        return m_subscriptionKey ?: (activity?.let { activity ->
            SubscriptionKey(tag(), (activity as ActivityUiHost).createSubscriptionKey())
        } ?: SubscriptionKey(tag())).also { m_subscriptionKey = it }
    }

    override fun findViewById(id: Int): View? {
        // Searches only the inflated content. It throws if called before onCreateViewGuarded has
        // set m_content.
        return m_content.findViewById<View>(id)
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hands the subclass data, which is read from the fragment arguments, to the subscription
        // created during view creation.
        m_subscription?.setData(this.subscriptionData())

        m_title = m_content.findViewById(R.id.et_title) as TextView
        m_subtitle = m_content.findViewById(R.id.et_subtitle) as TextView
        m_message = m_content.findViewById(R.id.et_message) as TextView
        val openEventTraderButton = findViewById(R.id.et_open)
        // A click opens the event-trader SSO request with the subclass parameters, for example
        // {"order": "42"} for an order sheet.
        openEventTraderButton?.setOnClickListener {
            AssoAuthenticator.openSsoByBrowserType(
                it.context,
                ServerRequest
                    .eventTrader()
                    .withParams(ssoParams())
            )
        }
        // Checks the same SSO flag as setMessage, so with SSO off the sheet shows only the
        // not-supported text and no button.
        openEventTraderButton?.visibility =
            if (ConnectionController.getInstance().subscriptionManager.eventContractsSsoEnabled()) View.VISIBLE else View.GONE
    }
}
