/*
 * Lists the subscription's From currencies minus the current To currency, with no unsupported
 * rows. Picking a currency stores it as the From currency in the converter activity's subscription
 * and asks the activity to load the next workflow step. The adapter is kept so that refreshAdapter
 * can recompute the choices and notify the list.
 */
package atws.impact.converter

import atws.app.R
import app.resources2.ResourceStrings
import currency.Currency2

/**
 * Picker for the currency to convert from: the account's currencies, one row each.
 */
class ImpactConverterFromFragment : ImpactConverterSelectorFragment<ImpactConverterAdapter>() {
    private var m_adapter: ImpactConverterAdapter? = null

    override fun type(): Type {
        return Type.FROM
    }

    override fun adapter(subs: ImpactConverterSubscription): ImpactConverterAdapter {
        val adapter = ImpactConverterAdapter(context, fromChoices(subs), emptyList())
        m_adapter = adapter
        adapter.setClickListener(m_clickListener)
        return adapter
    }

    override fun refreshAdapter(subs: ImpactConverterSubscription) {
        m_adapter?.updateCurrencies(fromChoices(subs), emptyList())
        m_adapter?.notifyDataSetChanged()
    }

    /** A currency can't be converted into itself: the To currency is no From choice. */
    private fun fromChoices(subs: ImpactConverterSubscription): List<Currency2> = subs.fromCurrencies().filter { it != subs.toCurrency() }

    override fun title(): String {
        return ResourceStrings.getString(R.string.IMPACT_CURRENCY_I_HAVE)
    }

    override fun onCurrencySelected(currency: Currency2) {
        val activity = activity
        // Outside the converter activity, a pick changes nothing.
        if (activity is ImpactCurrencyConverterActivity) {
            activity.getSubscription().setFromCurrency(currency)
            activity.loadWorkflowElementFragment()
        }
    }
}
