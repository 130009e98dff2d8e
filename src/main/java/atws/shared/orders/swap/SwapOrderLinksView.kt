/*
 * Horizontal row of swap order links inflated from swap_order_links: an estimate-amounts view, a
 * separator, and a disclaimer shown either as a plain view or as an HTML link. Callers use
 * bindDisclaimer to choose which views are visible and setEnabled to enable or disable them
 * together.
 */
package atws.shared.orders.swap

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import resources.LayoutIds
import resources.ViewIds
import utils.JsonUtils

internal class SwapOrderLinksView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var m_disclaimer: View
    private lateinit var m_estimateAmounts: View
    private lateinit var m_disclaimerSeparator: View
    private lateinit var m_disclaimerLink: TextView

    /**
     * Runs initViews during construction, so the lateinit views are set before any other method
     * can use them.
     */
    init {
        initViews()
    }

    private fun updateDisclaimer(hasHtmlLink: Boolean) {
        // Exactly one of the plain disclaimer and the HTML link is shown; when the link is shown,
        // its text is passed as null through setOptionalText.
        m_disclaimer.visibility = if (!hasHtmlLink) View.VISIBLE else View.GONE
        m_disclaimerLink.visibility = if (hasHtmlLink) View.VISIBLE else View.GONE

        if (hasHtmlLink) {
            BaseUIUtil.setOptionalText(m_disclaimerLink, null)
        }
    }

    fun bindDisclaimer(
        isPrimaryOnly: Boolean,
        hasHtmlLink: Boolean,
        updateDisclaimerState: Boolean,
        disclaimerClickListener: View.OnClickListener
    ) {
        // The estimates and their separator show only for a contract that is not primary-only and
        // has no HTML link; isPrimaryOnly false with hasHtmlLink true, for example, hides them.
        setEstimateVisible(!isPrimaryOnly && !hasHtmlLink)
        if (updateDisclaimerState) {
            updateDisclaimer(hasHtmlLink)
        } else {
            // Without a state update, both disclaimer views are hidden whatever hasHtmlLink says.
            m_disclaimer.visibility = View.GONE
            m_disclaimerLink.visibility = View.GONE
        }
        // The click listener goes only on the plain disclaimer view, never on the HTML link view.
        m_disclaimer.setOnClickListener(disclaimerClickListener)
    }

    private fun initViews() {
        JsonUtils.inflateInto(this, LayoutIds.swap_order_links, true)
        orientation = HORIZONTAL

        m_estimateAmounts = findViewById(ViewIds.estimate_amounts)
        m_disclaimer = findViewById(ViewIds.disclaimer)
        m_disclaimerSeparator = findViewById(ViewIds.disclaimer_separator)
        m_disclaimerLink = findViewById(ViewIds.disclaimer_link)
    }

    private fun setEstimateVisible(isVisible: Boolean) {
        m_estimateAmounts.visibility = if (isVisible) View.VISIBLE else View.GONE
        m_disclaimerSeparator.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The enabled state is passed on to the four child views, because enabling or disabling the
     * layout alone does not change its children.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        m_estimateAmounts.isEnabled = enabled
        m_disclaimerSeparator.isEnabled = enabled

        m_disclaimer.isEnabled = enabled
        m_disclaimerLink.isEnabled = enabled
    }
}
