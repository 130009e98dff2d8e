/*
 * Lets the user pick the currency to convert into, showing the subscription's supported and
 * unsupported target currencies in a grid of two columns on narrow screens and three otherwise.
 * adapter() builds and keeps the adapter, layoutManager() shapes the grid, and refreshAdapter()
 * pushes new currency lists into that same adapter. Both the span lookup and refreshAdapter read
 * m_adapter, so adapter() must run first. With nothing to list, the adapter reports one full-width
 * placeholder row. A tapped currency is stored on the activity's subscription, and the activity
 * then picks the next workflow screen.
 */
package atws.impact.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import account.Account
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.impact.converter.ImpactConverterAdapter.ImpactConverterAdapterItemHolder
import atws.impact.converter.ImpactConverterAdapter.ImpactConverterAdapterViewHolder
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import currency.Currency2
import app.resources2.ResourceStrings
import kotlin.math.max

class ImpactConverterToFragment : ImpactConverterSelectorFragment<ImpactConverterToFragment.ImpactConverterToAdapter>() {
  /**
   * Set only in adapter(); reading it before then throws UninitializedPropertyAccessException.
   */
  private lateinit var m_adapter: ImpactConverterToAdapter

  override fun type(): Type {
    return Type.TO
  }

  override fun adapter(subs: ImpactConverterSubscription): ImpactConverterToAdapter {
    val adapter = ImpactConverterToAdapter(
        context,
        subs.toCurrenciesSupported(),
        subs.toCurrenciesUnsupported()
    )
    m_adapter = adapter
    adapter.setClickListener(m_clickListener)
    return adapter
  }

  override fun layoutManager(): RecyclerView.LayoutManager? {
    // The 2-or-3 column rule is repeated in the span lookup and in the item height, so all three
    // must change together.
    val lm = GridLayoutManager(context, if (BaseUIUtil.isNarrowScreen(context)) 2 else 3)

    lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        // The "no supported currencies" placeholder takes the whole row
        return if (m_adapter.hasItems()) 1 else if (BaseUIUtil.isNarrowScreen(context)) 2 else 3
      }
    }

    return lm
  }

  override fun refreshAdapter(subs: ImpactConverterSubscription) {
    m_adapter.updateCurrencies(
        subs.toCurrenciesSupported(),
        subs.toCurrenciesUnsupported()
    )
    // A full refresh is used because both lists may change and the placeholder row can appear or
    // vanish.
    m_adapter.notifyDataSetChanged()
  }

  override fun title(): String {
    return ResourceStrings.getString(R.string.IMPACT_CURRENCY_I_WANT)
  }

  override fun onCurrencySelected(currency: Currency2) {
    val activity = activity
    if (activity is ImpactCurrencyConverterActivity) {
      // loadWorkflowElementFragment then picks the next screen, e.g. the From selector when no
      // source currency is set yet.
      activity.getSubscription().setToCurrency(currency)
      activity.loadWorkflowElementFragment()
    }
  }

  class ImpactConverterToAdapter(val context: Context?, supported: Collection<Currency2>, unsupported: Collection<Currency2?>) : ImpactConverterAdapter(context, supported, unsupported) {

    fun hasItems(): Boolean {
      // True when either list is non-empty; it decides both the placeholder view type and the span
      // size.
      return (supportedCurrencies().size) > 0 || (unsupportedCurrencies().size) > 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpactConverterAdapterViewHolder {
      when (viewType) {
        VIEW_TYPE_ITEM -> {
          val view = inflater().inflate(R.layout.impact_converter_to_item, parent, false)
          // Row height follows the column width, e.g. a 900px parent on a wide screen gives 900 /
          // 3 = 300, minus the impact_m dimension.
          view.layoutParams.height = (parent.measuredWidth / (if (BaseUIUtil.isNarrowScreen(context)) 2 else 3)) - ResourceStrings.getDimension(R.dimen.impact_m)
          val holder = ImpactConverterAdapterItemHolder(view)
          holder.setClickListener(clickListener())
          return holder
        }
        VIEW_TYPE_NO_SUPPORTED_CURRENCIES -> {
          val view = inflater().inflate(R.layout.impact_converter_to_no_supported, parent, false)
          return NoCurrencyViewHolder(view)
        }
      }

      throw IllegalArgumentException("ImpactConverterToFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
    }

    override fun getItemCount(): Int {
      // Never reports zero rows: with both lists empty the count is 1, and position 0 becomes the
      // placeholder.
      return max(super.getItemCount(), 1)
    }

    override fun getItemViewType(position: Int): Int {
      return if (position == 0 && !hasItems()) VIEW_TYPE_NO_SUPPORTED_CURRENCIES else VIEW_TYPE_ITEM
    }

    class NoCurrencyViewHolder(itemView: View) : ImpactConverterAdapterViewHolder(itemView) {
      val textView: TextView

      init {
        textView = itemView.findViewById<View>(R.id.text) as TextView
      }

      /**
       * Ignores the currency and shows the no-currency message only for eligible, non-excluded
       * accounts; otherwise the text is blank.
       */
      override fun bind(currency: Currency2?, needConversion: Boolean) {
        val account = ConnectionController.getInstance().getCurrentAccount()!!
        val res: String
        if (Account.isExcluded(account) || !Account.isEligible(account)) res =
            "" else res = ResourceStrings.getString(R.string.IMPACT_CONVERTER_NO_CURRENCY)
        textView.text = res
      }
    }

    companion object {
      private const val VIEW_TYPE_ITEM = 0
      private const val VIEW_TYPE_NO_SUPPORTED_CURRENCIES = 1
    }
  }
}
