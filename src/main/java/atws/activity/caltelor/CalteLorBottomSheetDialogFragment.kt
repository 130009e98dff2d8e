/*
 * Shows a bottom sheet for a futures contract with a date title and two actions: open the chart
 * screen for the quote, or add it to watchlists. newInstance packs the quote as a parcelable and a
 * formatted date into the arguments, and onViewCreated reads them back under the same keys. Each
 * action dismisses the sheet after it runs. The dialog window is set up so the screen behind stays
 * visible and touchable.
 */
package atws.activity.caltelor

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.activity.login.LanguageManager
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.isDarkTheme
import app.contract.select.ContractSelectedParcelable
import app.navigation.NavigationHub
import contracts.QuotePersistentItem
import java.text.SimpleDateFormat
import futures.FutureContract
import text.StringUtils

class CalteLorBottomSheetDialogFragment: TwsBottomSheetDialogFragment() {

    private lateinit var m_content: View
    private lateinit var m_contractDate: String
    private lateinit var m_contract: ContractSelectedParcelable


    /**
     * Picks the dark or light bottom sheet style from the context's current theme.
     */
    override fun getTheme() = requireContext()
        .let { if (it.isDarkTheme()) R.style.TwsBottomSheetDialogTheme_Dark else R.style.TwsBottomSheetDialogTheme_Light }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.futures_spread_submit_dlg, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The parcelable is required; a fragment built without newInstance has none, and the
        // non-null assertion throws.
        m_contract = requireArguments().getParcelable("atws.contractdetails.data")!!
        m_contractDate = requireArguments().getString("atws.activity.futures.contract_date", "")
        m_content.apply {
            findViewById<TextView>(R.id.title).text = BaseUIUtil.wrapBidi(m_contractDate)
            // The left side opens the chart screen, then closes the sheet.
            findViewById<View>(R.id.left_side_container).setOnClickListener {
                openQuoteDetails(m_contract)
                dismiss()
            }
            // The right side opens the add-to-watchlists sheet only when a fragment manager is
            // still attached; the sheet is dismissed either way.
            findViewById<View>(R.id.right_side_container).setOnClickListener {
                fragmentManager?.let { AddToWatchlistsBottomSheetDialogFragment.showForQuote(m_contract.quoteItem, it) }
                dismiss()
            }
        }
        // Full-width window pinned to the bottom. FLAG_NOT_TOUCH_MODAL passes touches outside the
        // window to the window behind, and clearing FLAG_DIM_BEHIND leaves the screen behind
        // undimmed.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes.gravity = Gravity.BOTTOM
        }
    }

    /**
     * Starts the NavigationHub chart activity with the contract and a transparent flag. If the
     * fragment is detached, it only logs an error.
     */
    private fun openQuoteDetails(contract: ContractSelectedParcelable){
        activity?.let {
            val intent = Intent(it, NavigationHub.getInstance().chartClass).apply {
                putExtra("atws.contractdetails.data", contract)
                putExtra("atws.activity.transparent", true)
            }
            startActivity(intent)
        } ?: logger().err("Activity is null for CalteLorFragment")
    }

    companion object {
        const val TAG = "CalteLorBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(contract: FutureContract, details: QuotePersistentItem?): CalteLorBottomSheetDialogFragment {
            // A null quote item throws IllegalArgumentException here, before any fragment is
            // created.
            details ?: throw IllegalArgumentException("Missed required contractDetails argument for CalteLorBottomSheetDialogFragment")
            val fragment = CalteLorBottomSheetDialogFragment()
            fragment.arguments = Bundle().apply {
                putParcelable("atws.contractdetails.data", ContractSelectedParcelable(details))
                putString("atws.activity.futures.contract_date", formatContractDate(contract))
            }
            return fragment
        }

        /**
         * A non-empty contract description is used as it is. Otherwise the title is built from the
         * first and last dates, each followed by the first three characters of the left or right
         * description.
         */
        private fun formatContractDate(contract: FutureContract): String {
            if(StringUtils.isEmpty(contract.description)) {
                var dateFormatter = SimpleDateFormat("MMM dd yyyy", LanguageManager.getAppLocale())
                val leftExpiry = if(StringUtils.isEmpty(contract.lDesc())) "" else contract.lDesc().substring(0, 3)
                val rightExpiry = if(StringUtils.isEmpty(contract.rDesc())) "" else contract.rDesc().substring(0, 3)
                // Gives "<firstDate> <left> - <lastDate> <right>", with the dates in the MMM dd
                // yyyy pattern of the app locale. An empty left or right description leaves only a
                // trailing space after its date.
                return dateFormatter.format(contract.firstDate) + " " + leftExpiry + " - " + dateFormatter.format(contract.lastDate) + " " + rightExpiry
            }
            return contract.description
        }
    }
}
