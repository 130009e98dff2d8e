package atws.impact.converter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.impact5.BalanceViewHolder
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings
import java.text.NumberFormat
import ui.dialog.DialogSuppressionStore
import utils.NumberUtils

/**
 * The convert step: the amount to convert from the From currency into the To currency, with the
 * balances that the conversion's impact gives. Convert shows the notice before the preview (until
 * "don't show again") and then the preview.
 */
class ImpactConverterFragment : ImpactConverterBaseFragment() {
    private var m_title: TextView? = null
    private var m_amount: EditText? = null
    private var m_convert: Button? = null
    private var m_balances: BalanceViewHolder? = null

    override fun type(): Type {
        return Type.CONVERT
    }

    override fun title(): String {
        return ResourceStrings.getString(R.string.CONVERT_CURRENCY)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_title = view.findViewById(R.id.title)
        m_amount = view.findViewById(R.id.amount)
        m_convert = view.findViewById(R.id.preview_button)
        // The Convert button is usable only while the balances table is valid.
        m_balances = BalanceViewHolder(view) { valid -> m_convert?.isEnabled = valid }
        m_amount?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val subs = converterSubscription() ?: return
                val amount = s?.toString()?.let { BaseUIUtil.normalizeNumberInput(it) }?.toDoubleOrNull()
                if (amount != subs.fromQuantity()) {
                    subs.setFromQuantity(amount)
                }
            }
        })
        m_convert?.setOnClickListener { showPreview() }
        refreshData()
    }

    override fun onDestroyViewGuarded() {
        m_title = null
        m_amount = null
        m_convert = null
        m_balances = null
        super.onDestroyViewGuarded()
    }

    private fun showPreview() {
        if (DialogSuppressionStore.isSuppressed(CONVERTER_ALERT)) {
            ImpactConverterPreviewBottomSheetDialog.create().show(childFragmentManager, ImpactConverterPreviewBottomSheetDialog.TAG)
        } else {
            ImpactCurrencyConverterAlertBottomSheetDialog.create().show(childFragmentManager, null)
        }
    }

    /** The pair, its amounts and, once it came, the impact's balances or its warning. */
    override fun refreshData() {
        val subs = converterSubscription() ?: return
        val balances = m_balances ?: return
        m_title?.text = "${subs.fromCurrency()} \u2192 ${subs.toCurrency()}"
        balances.setAmounts(subs.fromQuantity(), subs.toQuantity())
        val impact = subs.impactData
        if (impact != null) {
            if (impact.isSuccess && impact.comments().isEmpty()) balances.showBalances(impact) else balances.bindData(impact)
        }
    }

    companion object {
        /** The key of the notice's "don't show again" (ImpactCurrencyConverterAlertBottomSheetDialog). */
        private const val CONVERTER_ALERT = "converter_alert"

        /** Amounts in the user's number format, with the two decimals of a currency. */
        @JvmStatic
        fun currencyFormatter(): NumberFormat {
            val format = NumberUtils.getNumberFormat()
            format.minimumFractionDigits = 2
            format.maximumFractionDigits = 2
            return format
        }
    }
}
