/*
 * Abstract base activity for the options wizard web app. It creates
 * ImpactOptionsWizardWebAppFragment with the launch intent extras as its arguments, hides the nav
 * menu and trade launchpad, and reports telemetry when the tools open. Subclasses supply the
 * toolbar holder, the option-chain intent and the market data flags. The holder is stored on
 * creation, and updateFromRecordUi then shows a record's symbol and price in the toolbar title.
 * openOptionChainActivityDueToMissingLink leaves the wizard for the option chain.
 */
package atws.impact.options.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import atws.activity.contractdetails.ContractDetailsTextStyle
import atws.activity.melneno.WebDrivenFragmentActivity
import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil

import app.login.telemetry.OptionsToolsTelemetry
import app.marketdata.IntFlags

import control.Record

import text.StringUtils

abstract class TortaRexWebAppActivity : WebDrivenFragmentActivity<ImpactOptionsWizardWebAppFragment>() {
    private var m_toolbarHolder: ToolbarHolder? = null

    abstract class ToolbarHolder(twsToolbar: TwsToolbar, protected val context: Context?): ContractDetailsTextStyle(context) {
        private val titleView: TextView = twsToolbar.titleView as TextView

        abstract val textColorAttr: Int

        fun showRecordTitle(record: Record) {
            val symbol = record.symbol()
            val lastValue = record.lastPrice()
            val currency = record.currency()
            // If currency, last price or symbol is empty the method returns early and the previous
            // title stays.
            if (StringUtils.isEmpty(currency)) return
            if (StringUtils.isEmpty(lastValue)) return
            if (StringUtils.isEmpty(symbol)) return
            val formattedPrice = OrderPriceUtil.formatPriceWithCurrency(lastValue, true, currency, "")
            val textToShow = SpannableStringBuilder("$symbol $formattedPrice")
            val firstColor = ForegroundColorSpan(BaseUIUtil.resolveColor(context, textColorAttr))
            // For a symbol "ABC" the span covers indices 0 to 3, so only the symbol takes
            // textColorAttr and the price after the space keeps the default colour.
            textToShow.setSpan(firstColor, 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleView.text = textToShow
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_toolbarHolder = toolbarHolder()
        OptionsToolsTelemetry.instance.reportOptionsToolsMenuOpened()
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun isNavigationRoot(): Boolean {
        return false
    }

    override fun createFragment(): ImpactOptionsWizardWebAppFragment {
        return ImpactOptionsWizardWebAppFragment()
            .also { it.arguments = intent?.extras }
    }

    override fun screenNameForFeedback(): String {
        return "OptionsWizard"
    }

    abstract fun toolbarHolder(): ToolbarHolder
    abstract fun optionChainIntent(record: Record): Intent?
    abstract fun optionChainFlags(): IntFlags

    fun updateFromRecordUi(record: Record) {
        // m_toolbarHolder is null until onCreateGuarded runs, so earlier calls draw nothing;
        // runOnUiThread lets callers on other threads update the title.
        runOnUiThread { m_toolbarHolder?.showRecordTitle(record) }
    }

    fun openOptionChainActivityDueToMissingLink(record: Record) {
        val intent = optionChainIntent(record)
        if(intent != null) {
            startActivity(intent)
        }
        // The wizard finishes even when no intent is returned.
        finish()
    }
}
