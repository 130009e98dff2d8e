/*
 * Keeps two copied lists, supported and then unsupported currencies, and maps adapter positions
 * onto them in that order. Positions past the end of the supported list index into the unsupported
 * list. Each row holder receives the click listener when it is created, and on a click the holder
 * forwards the currency it last bound. updateCurrencies replaces both lists without notifying the
 * RecyclerView, so callers must call notifyDataSetChanged themselves, as the From step does.
 */
package atws.impact.converter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import currency.Currency2

/**
 * The currencies of a picker step: the supported ones first, then the unsupported ones, which are
 * bound with needConversion set and shown dimmed. A click on a currency goes to the click listener.
 */
open class ImpactConverterAdapter(context: Context?, supported: Collection<Currency2>, unsupported: Collection<Currency2?>) :
    RecyclerView.Adapter<ImpactConverterAdapter.ImpactConverterAdapterViewHolder>() {
    private val m_inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Copies are taken so that later changes to the caller's collections do not alter the rows on
     * screen.
     */
    private var m_supported: List<Currency2> = ArrayList(supported)
    private var m_unsupported: List<Currency2?> = ArrayList(unsupported)
    private var m_clickListener: CurrencyClickListener? = null

    fun interface CurrencyClickListener {
        fun onCurrencyClick(currency: Currency2)
    }

    fun inflater(): LayoutInflater = m_inflater

    fun supportedCurrencies(): List<Currency2> = m_supported

    fun unsupportedCurrencies(): List<Currency2?> = m_unsupported

    /**
     * The listener reaches holders only in onCreateViewHolder, so holders created before this call
     * keep the listener they were given.
     */
    fun setClickListener(listener: CurrencyClickListener?) {
        m_clickListener = listener
    }

    fun clickListener(): CurrencyClickListener? = m_clickListener

    /**
     * Only swaps the lists; rows on screen change once the caller notifies the adapter.
     */
    fun updateCurrencies(supported: Collection<Currency2>, unsupported: Collection<Currency2?>) {
        m_supported = ArrayList(supported)
        m_unsupported = ArrayList(unsupported)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpactConverterAdapterViewHolder {
        val holder = ImpactConverterAdapterItemHolder(m_inflater.inflate(R.layout.impact_converter_to_item, parent, false))
        holder.setClickListener(m_clickListener)
        return holder
    }

    override fun onBindViewHolder(holder: ImpactConverterAdapterViewHolder, position: Int) {
        // With 3 supported and 2 unsupported currencies, the count is 5: position 3 binds
        // unsupported[0] and position 4 binds unsupported[1], both with needConversion true. An
        // unsupported entry may be null; its row then shows no text and ignores clicks.
        val needConversion = position >= m_supported.size
        holder.bind(if (needConversion) m_unsupported.getOrNull(position - m_supported.size) else m_supported[position], needConversion)
    }

    override fun getItemCount(): Int = m_supported.size + m_unsupported.size

    abstract class ImpactConverterAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(currency: Currency2?, needConversion: Boolean)
    }

    /** One currency: its code; a click hands it to the listener. */
    class ImpactConverterAdapterItemHolder(itemView: View) : ImpactConverterAdapterViewHolder(itemView) {
        private val m_text: TextView = itemView.findViewById(R.id.text)
        private var m_currency: Currency2? = null
        private var m_clickListener: CurrencyClickListener? = null

        init {
            // The currency is read at click time, so a recycled holder reports whatever it last
            // bound; a null currency sends nothing.
            itemView.setOnClickListener { m_currency?.let { m_clickListener?.onCurrencyClick(it) } }
        }

        fun setClickListener(listener: CurrencyClickListener?) {
            m_clickListener = listener
        }

        override fun bind(currency: Currency2?, needConversion: Boolean) {
            m_currency = currency
            m_text.text = currency?.currencyCode()
            // Alpha is set in both cases because one holder may be rebound from an unsupported row
            // to a supported one.
            itemView.alpha = if (needConversion) 0.5f else 1f
        }
    }
}
