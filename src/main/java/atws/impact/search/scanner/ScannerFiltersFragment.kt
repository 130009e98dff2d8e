/*
 * Shows the scanner filter options for one ScannerType. The action button saves the selected
 * options and opens the instrument scanner. The type arrives as an ordinal in the arguments and is
 * read in onAttach, since both the subscription and its key depend on it. The subscription
 * delivers filters through setFilters, which fills the adapter and switches the flipper between
 * error, empty and content pages. When the scanner was started for a result, the chosen instrument
 * is handed to the host activity's exitActivity.
 */
package atws.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.RequestCodes
import control.AllowedFeatures
import utils.Logger2

class ScannerFiltersFragment : BaseFragment<ScannerFiltersSubscription>(), ConfigMenuHost {

    private var m_contentVF: ViewFlipper? = null
    private var m_filterRV: RecyclerView? = null
    private var m_actionBtn: Button? = null

    /**
     * Set in onAttach from the arguments. Subscription creation and the subscription key read it
     * afterwards.
     */
    private lateinit var m_type: ScannerType
    private val m_filterAdapter = FilterAdapter()
    private var m_forResult: Boolean = false
    private var m_inDedicatedActivity: Boolean = false
    private var m_isError = false

    /**
     * Null until the subscription delivers filters. Until then the flipper shows page 1 and the
     * button stays disabled.
     */
    private var m_filters: Array<ScannerFiltersSubscription.Filter2>? = null

    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ScannerFiltersSubscription {
        return ScannerFiltersSubscription(key, this.m_type)
    }

    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, index: Int): BaseSubscription.SubscriptionKey {
        // The key includes the type's filtersFixId, so each scanner type gets its own subscription
        // instead of sharing one.
        return super.createSubscriptionKeyImpl(className + "-" + m_type.filtersFixId, key, index)
    }

    // Each selected option's JSON, each one followed by the separator
    private fun filtersToStr(): String {
        // With options A and B selected, the result is A's JSON, U+FFFC, B's JSON, U+FFFC. With
        // nothing selected it is an empty string.
        return m_filterAdapter.selectedOptions.joinToString(separator = "") { it.toJson().toString() + "\ufffc" }
    }

    private fun onActionClicked() {
        val dbHelper = UserPersistentStorage.getInstance()
        // Without persistent storage nothing happens: the filters are not saved and the scanner is
        // not opened.
        if (dbHelper != null) {
            Logger2.info(ScannerFiltersFragment::class.java.simpleName + ".onActionClicked() - selectedOptions: " + m_filterAdapter.selectedOptions)
            dbHelper.saveScannerFilters(m_type.displayName, filtersToStr())
            val intent = ScannerInstrumentsActivity.createStartIntent(requireContext(), m_type, m_forResult, !AllowedFeatures.isImpactBuild())
            if (m_forResult) {
                startActivityForResult(intent, RequestCodes.REQUEST_SCANNER_INSTRUMENT)
            } else {
                startActivity(intent)
            }
            // The host activity is finished only when this fragment was opened in its own
            // activity.
            if (m_inDedicatedActivity) {
                activity?.finish()
            }
        }
    }

    private fun updateContentViewFlipper() {
        // Error takes priority over missing filters. Page 0 shows an error, page 1 means filters
        // are still null, and page 2 means filters exist. The button is enabled only on page 2.
        if (m_isError) {
            m_contentVF?.displayedChild = 0
            m_actionBtn?.isEnabled = false
        } else if (m_filters == null) {
            m_contentVF?.displayedChild = 1
            m_actionBtn?.isEnabled = false
        } else {
            m_contentVF?.displayedChild = 2
            m_actionBtn?.isEnabled = true
        }
    }

    override fun configItemsPresent(): Boolean {
        return allowFeedback()
    }

    fun getSelectedOptionIds(): List<String> {
        return m_filterAdapter.selectedOptionIds
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.REQUEST_SCANNER_INSTRUMENT) {
            // A null intent, or a result without an instrument, is only logged.
            val selectedInstrument = if (data != null) ScannerInstrumentsActivity.getResult(data) else null
            if (selectedInstrument != null) {
                val activity = activity
                // The host activity must implement ImpactQuotesPredefinedFragment.Callback to
                // receive the instrument. Otherwise only a warning is logged.
                if (activity is ImpactQuotesPredefinedFragment.Callback) {
                    activity.exitActivity(selectedInstrument)
                } else {
                    Logger2.warn("Activity result arrived, but host Activity doesn't implement IQueryContractActivity.")
                }
            } else {
                Logger2.warn("Activity result arrived for REQUEST_SCANNER_INSTRUMENT without selected Instrument. This should not happen.")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        val type: ScannerType
        // A missing bundle or key reads as -1 and falls back to STOCKS. Any other value is used as
        // an ordinal index, so 0 maps to the first ScannerType constant and an out-of-range value
        // throws.
        val typeCode = arguments?.getInt(TYPE_KEY, -1) ?: -1
        if (typeCode == -1) {
            Logger2.warn("No Type is provided in ScannerFiltersFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            type = ScannerType.STOCKS
        } else {
            type = ScannerType.values()[typeCode]
        }
        m_type = type
        // m_type is assigned before super.onAttach, so it is already set for any base-class work
        // that follows.
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Creating the subscription here relies on m_type having been set in onAttach.
        getOrCreateSubscription()

        // With no arguments the current value, initially false, is kept. getBoolean returns false
        // for a missing key.
        m_forResult = arguments?.getBoolean(RESULT_KEY) ?: m_forResult
        m_inDedicatedActivity = arguments?.getBoolean(IN_DEDICATED_ACTIVITY_KEY) ?: false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.scanner_filters_fragment, container, false)

        m_contentVF = v.findViewById(R.id.contentViewFlipper)

        m_filterRV = v.findViewById(R.id.filterRecyclerView)
        // The adapter is a field created with the fragment, so its state outlives a destroyed
        // view.
        m_filterRV!!.adapter = m_filterAdapter

        m_actionBtn = v.findViewById(R.id.searchButton)
        m_actionBtn!!.setText(m_type.actionStringId)
        m_actionBtn!!.setOnClickListener { onActionClicked() }

        // Applies the current state right away, since setFilters may have run before the view
        // existed, when the ?. calls reached no views.
        updateContentViewFlipper()
        return v
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        // Views are released with the hierarchy. Later updateContentViewFlipper calls then touch
        // nothing until the view is recreated.
        m_contentVF = null
        m_filterRV = null
        m_actionBtn = null
    }

    /**
     * Set filters for the Fragment
     *
     * @param filters - filters to set
     * @param checkedFilterNames - names of the checked filters
     * @param isError - flag to indicate if loading was unsuccessful
     */
    fun setFilters(filters: Array<ScannerFiltersSubscription.Filter2>?, checkedFilterNames: List<String>?, isError: Boolean) {
        // Skips work when neither the array reference nor the error flag changed. On arrays, !=
        // compares references, so a new array with equal contents still refreshes. A change in
        // checkedFilterNames alone is ignored.
        if (m_filters != filters || m_isError != isError) {
            m_filters = filters
            // A null filter array reaches the adapter as an empty one.
            m_filterAdapter.setFilters(m_filters ?: emptyArray(), checkedFilterNames)
            m_isError = isError
            updateContentViewFlipper()
        }
    }

    companion object {
        private const val TYPE_KEY = "type"
        private const val RESULT_KEY = "result"
        private const val IN_DEDICATED_ACTIVITY_KEY = "in_dedicated_activity"

        @JvmStatic
        fun createFragment(type: ScannerType, forResult: Boolean, inDedicatedActivity: Boolean): ScannerFiltersFragment {
            val fragment = ScannerFiltersFragment()
            val args = Bundle()
            // The type is stored by its ordinal and read back in onAttach, so the order of the
            // ScannerType constants decides what a stored value means.
            args.putInt(TYPE_KEY, type.ordinal)
            args.putBoolean(RESULT_KEY, forResult)
            args.putBoolean(IN_DEDICATED_ACTIVITY_KEY, inDedicatedActivity)
            fragment.arguments = args
            return fragment
        }
    }
}
