/*
 * Builds its view in code: a text naming the From → To pair, read from the flow's subscription,
 * and a Done button that finishes the hosting activity. refreshData writes the text once the view
 * exists, and again whenever the activity calls it. Without a subscription the text stays empty.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import atws.app.R
import app.resources2.ResourceStrings

/**
 * The last step of the flow, once the conversion is done: it names the converted pair, and Done
 * closes the converter.
 */
class ImpactConverterPostTradeFragment : ImpactConverterBaseFragment() {
    private var m_text: TextView? = null

    override fun type(): Type {
        return Type.POST
    }

    override fun title(): String {
        return ResourceStrings.getString(R.string.CONVERT_CURRENCY)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val text = TextView(context)
        m_text = text
        val done = Button(context)
        done.setText(R.string.DONE)
        // Finishing the activity ends the whole converter flow, since every step is hosted by that
        // activity.
        done.setOnClickListener { activity?.finish() }
        content.addView(text)
        content.addView(done)
        return content
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        refreshData()
    }

    override fun refreshData() {
        val subs = converterSubscription() ?: return
        m_text?.text = "${subs.fromCurrency()} \u2192 ${subs.toCurrency()}"
    }
}
