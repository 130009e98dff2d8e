/*
 * Shows quote-information permissions in a bottom sheet, backed by a
 * QuoteInfoPermissionSubscription that is both the data source and the adapter's listener. Once
 * the view exists, it gets or creates the subscription, hands it to the adapter, and collects its
 * quoteInfoFlow while the view is at least STARTED, submitting each model's items. Lifecycle
 * callbacks are forwarded to a FragmentLogic that is created in onCreate, so it must exist before
 * they run. Arguments written by newInstance supply the conid-exchange and position context that
 * the subscription needs.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.ActivityHost
import atws.activity.base.ActivityUiHost
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.bridge.SubscriptionKeys
import control.Record
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import quoteinfo.QuoteInfoModel

class QuoteInfoPermissionBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost {
    private lateinit var rvList: RecyclerView
    private lateinit var logic: FragmentLogic
    private var subscription: QuoteInfoPermissionSubscription? = null
    private lateinit var quoteInfoPermissionAdapter: QuoteInfoPermissionAdapter

    override fun getFragment(): QuoteInfoPermissionBottomSheetDialogFragment =
        this

    /**
     * Returns the cached subscription without looking one up or creating one, so it is null until
     * getSubscription has run.
     */
    fun locateSubscription() = subscription

    override fun getActivityIfSafe(): FragmentActivity? =
        logic.safeFragmentActivity


    override fun getSubscription(): QuoteInfoPermissionSubscription {
        // Reuse a subscription already registered under this key before creating a new one
        if (subscription == null) {
            subscription = SubscriptionKeys.findSubscription(createSubscriptionKey()) as QuoteInfoPermissionSubscription?
        }
        // Reached only when no registered subscription matches the key. A missing argument throws
        // IllegalArgumentException, so the fragment must be built through newInstance.
        if (subscription == null) {
            val conidEx = requireArguments().getString("atws.activity.conidExchange") ?: throw java.lang.IllegalArgumentException("Conid is missed")
            val context = requireArguments().getString("atws.activity.legs.position") ?: throw java.lang.IllegalArgumentException("Position context is missed")
            subscription = QuoteInfoPermissionSubscription(createSubscriptionKey(), conidEx, context)
        }
        return subscription!!
    }

    fun render(model: QuoteInfoModel) {
        // Only the model's items are used. submitList diffs them against the current list, and
        // with the item animator off the changes appear at once.
        quoteInfoPermissionAdapter.submitList(model.items)
    }


    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val activity = activity
        // When attached, the key includes the host activity's key, which scopes the subscription
        // to that activity. Otherwise only the class name is used. The cast assumes the host
        // activity implements ActivityUiHost.
        return if (activity != null) {
            val activityUiKey = (activity as ActivityUiHost).createSubscriptionKey()
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialogFragment::class.java.name, activityUiKey)
        } else {
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialogFragment::class.java.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logic = FragmentLogic(this)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.quote_info_permission_bottom_sheet_dialog_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the subscription from this fragment once the fragment is destroyed.
        logic.detachSubscriptionFromFragment()
    }

    override fun onPause() {
        super.onPause()
        logic.onSaveState()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logic.onFragmentPause()
    }

    override fun onStop() {
        super.onStop()
        logic.onFragmentDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val subscription = getSubscription()
        rvList = view.findViewById(R.id.rvList)

        // The subscription serves as the adapter's listener, so row and button clicks go straight
        // to it.
        quoteInfoPermissionAdapter = QuoteInfoPermissionAdapter(subscription)
        rvList.itemAnimator = null
        rvList.adapter = quoteInfoPermissionAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the view drops below STARTED and
            // restarts it on return. collectLatest drops a render still in progress when a newer
            // model arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.quoteInfoFlow().collectLatest { model -> render(model) }
            }
        }
    }

    companion object {

        /**
         * A fixed tag string, available for fragment transactions.
         */
        const val TAG = "QuoteInfoPermissionBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(record: Record): QuoteInfoPermissionBottomSheetDialogFragment {
            val fragment = QuoteInfoPermissionBottomSheetDialogFragment()
            val args = Bundle()
            // These keys must match the ones read in getSubscription. Otherwise getSubscription
            // throws when no existing subscription is found.
            args.putString("atws.activity.conidExchange", record.conidEx())
            args.putString("atws.activity.legs.position", record.positionContext())
            fragment.arguments = args
            return fragment
        }
    }
}
