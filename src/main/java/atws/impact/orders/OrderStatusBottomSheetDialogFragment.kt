/*
 * Shows an order-status bottom sheet that hosts a post-trade child fragment and supplies it, as
 * ImpactPostTradeProvider, with a shared subscription and the sheet's arguments. The subscription
 * is created lazily under a key built from two contract strings in the arguments, and a matching
 * child of a parent subscription is reused if one exists. Dialog requests go to child fragments
 * that are activity hosts. Dismissing while the activity is alive counts an order submission and
 * may open a complete-application sheet. On destroy the cached key and subscription are dropped
 * and the children's subscriptions are unsubscribed.
 */
package atws.impact.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import atws.activity.base.ActivityHost
import atws.activity.base.ActivityHostHelper
import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import app.impact6.ImpactPostTradeExperienceSubscription
import atws.impact.orders.posttrade.ImpactPostTradeProvider
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.CounterMgr
import atws.shared.ui.TwsBottomSheetDialogFragment

import app.navigation.NavigationHub

class OrderStatusBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost,
    ImpactPostTradeProvider {

    private lateinit var m_content: View
    private var m_openedFromSwapOrder: Boolean = false
    /**
     * Created on first getSubscription call or taken from a parent in attachAsDelegateToParent; it
     * is cleared in onDestroy.
     */
    private var m_subscription: ImpactPostTradeExperienceSubscription? = null
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    companion object {

        const val TAG = "OrderStatusBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(bundle: Bundle): OrderStatusBottomSheetDialogFragment =
            create(bundle)

        fun create(bundle: Bundle): OrderStatusBottomSheetDialogFragment {
            val fragment = OrderStatusBottomSheetDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Closes the sheet when a hosted component reports a dismissal.
     */
    override fun onDismiss() {
        dismiss()
    }

    override fun getActivityIfSafe(): FragmentActivity? = ActivityHostHelper.getActivityIfSafe(this)

    /**
     * Returns the cached subscription or creates one from the key and the arguments; it throws if
     * the fragment has no arguments.
     */
    override fun getSubscription(): ImpactPostTradeExperienceSubscription =
        m_subscription ?: ImpactPostTradeExperienceSubscription(
            subscriptionKey(),
            requireArguments()
        ).also { m_subscription = it }

    /**
     * Counter and follow-up sheet are skipped when the activity is finishing or destroyed, because
     * a fragment transaction on its manager would not be valid then. The follow-up sheet is shown
     * only when the platform is set and the login intents report ready.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity()
        if (activity.isDestroyed.not() && activity.isFinishing.not()) {
            CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
            val loginIntents =
                if (NavigationHub.isPlatformSet()) NavigationHub.getLoginIntents() else null
            if (loginIntents?.isReady() == true) {
                ImpactCompleteApplicationBottomSheetDialog.showDialog(
                    activity.supportFragmentManager,
                    R.string.IMPACT_COMPLETEAPP_HEADLINE_1
                )
            }
        }
        super.onDismiss(dialog)
    }

    /**
     * Throws if the fragment is detached or hosted by an activity that is not a BaseActivity.
     */
    override fun activity(): BaseActivity<*> = getActivity() as BaseActivity<*>

    /**
     * Reusing an existing child with the same key keeps a single subscription per contract pair in
     * the parent; if none matches, this fragment's own subscription is registered instead.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val subscriptionKey = subscriptionKey()

        // Find the last child subscription with a matching key
        val existingSub = parentSubscription.childSubscriptions().lastOrNull { sub ->
            sub.subscriptionKey() == subscriptionKey
        } as ImpactPostTradeExperienceSubscription?

        if (existingSub == null) {
            parentSubscription.addChildSubscription(getSubscription())
        } else {
            m_subscription = existingSub
        }
    }

    override fun context(): Context = ImpactPostTradeProvider.Helper.contextOf(this)

    /**
     * Looks only inside this sheet's own view, which is set in onCreateViewGuarded; a call before
     * that throws because m_content is still uninitialised.
     */
    override fun findViewById(id: Int): View? = m_content.findViewById<View?>(id)

    override fun getFragment(): Fragment = this

    override fun locateSubscription(): BaseSubscription? = m_subscription

    /**
     * The post-trade child gets this fragment as its provider and the same argument bundle, so
     * both build the same subscription key.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is ImpactPostTradeExperienceFragment) {
            childFragment.setProvider(this)
            childFragment.arguments = arguments
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here so the subscription exists before any child fragment asks for it.
        getSubscription()

        arguments?.let {
            m_openedFromSwapOrder =
                it.getBoolean("atws.activity.impact.preview.opened_from_swap_order")
        }
    }

    /**
     * Returns the first non-null dialog from a child host in fragment order, or null when no child
     * supplies one.
     */
    override fun onCreateDialog(id: Int, bundle: Bundle?, activity: Activity): Dialog? {
        childFragmentManager.fragments.let { fragmentList ->
            if (fragmentList.isNotEmpty()) {
                fragmentList.forEach { fragment ->
                    if (fragment is ActivityHost) {
                        val dialog = fragment.onCreateDialog(id, bundle, activity)
                        if (dialog != null) {
                            return dialog
                        }
                    }
                }
            }
        }
        return null
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.impact_order_status_bottom_sheet_dialog,
        container,
        false
    ).apply {
        m_content = this
    }

    /**
     * Key and subscription are cleared, so a later call builds new ones; each post-trade child's
     * subscription is unsubscribed.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null

        // Unsubscribe nested fragments
        childFragmentManager.fragments.forEach { fragment ->
            (fragment as? ImpactPostTradeExperienceFragment)?.getSubscription()?.unsubscribe(true)
        }
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?) = false

    override fun onResultCancel() {
        // Do nothing
    }

    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }

    /**
     * Builds and caches a key of the form "TAG:<conidExchange>:<target_conidex>"; a missing
     * argument shows up as "null" in the key.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey =
        m_subscriptionKey ?: let {
            val conId1 = requireArguments().getString("atws.activity.conidExchange")
            val conId2 = requireArguments().getString("atws.activity.impact.preview.target_conidex")
            val keyId = "$TAG:$conId1:$conId2"
            BaseSubscription.SubscriptionKey(keyId).also { m_subscriptionKey = it }
        }
}
