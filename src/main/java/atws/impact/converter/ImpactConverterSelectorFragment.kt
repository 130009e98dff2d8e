package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import currency.Currency2

/**
 * A step that picks a currency from a list (the To and From steps): the adapter is made from the
 * flow's subscription, a click on a currency goes to onCurrencySelected.
 */
abstract class ImpactConverterSelectorFragment<A : ImpactConverterAdapter> : ImpactConverterBaseFragment() {
    protected val m_clickListener = ImpactConverterAdapter.CurrencyClickListener { currency -> onCurrencySelected(currency) }
    private var m_recyclerView: RecyclerView? = null

    abstract fun adapter(subs: ImpactConverterSubscription): A

    abstract fun refreshAdapter(subs: ImpactConverterSubscription)

    abstract fun onCurrencySelected(currency: Currency2)

    open fun layoutManager(): RecyclerView.LayoutManager? = LinearLayoutManager(context)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        m_recyclerView = recyclerView
        return recyclerView
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val subs = converterSubscription() ?: return
        m_recyclerView?.adapter = adapter(subs)
        m_recyclerView?.layoutManager = layoutManager()
    }

    override fun onDestroyViewGuarded() {
        m_recyclerView = null
        super.onDestroyViewGuarded()
    }

    /** The list shows the subscription's currencies anew (once its adapter is made). */
    override fun refreshData() {
        val subs = converterSubscription()
        if (subs != null && m_recyclerView?.adapter != null) {
            refreshAdapter(subs)
        }
    }
}
