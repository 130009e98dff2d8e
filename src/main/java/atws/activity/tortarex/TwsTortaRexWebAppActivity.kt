/*
 * Opens the options wizard web app inside this app, with its own title layout, toolbar and
 * option-chain settings. getStartActivityIntent copies the conidex, leg sec type and symbol from
 * the wizard params into intent extras and targets this activity. The overrides supply the
 * feedback check, the market-data flags, the intent that opens an option chain for a record, and a
 * toolbar holder.
 */
package atws.activity.tortarex

import android.content.Context
import android.content.Intent
import atws.app.R
import atws.impact.options.wizard.TortaRexWebAppActivity
import atws.shared.options.OptionsUtils
import atws.shared.ui.TwsToolbar
import control.Record
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.navigation.NavigationHub
import app.options.params.OptionsWizardParams

class TwsTortaRexWebAppActivity : TortaRexWebAppActivity() {

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, params: OptionsWizardParams): Intent {
            return params.createIntent(context)
        }

        private fun OptionsWizardParams.createIntent(context: Context) = Intent().apply {
            putExtra("atws.activity.conidExchange", conidex)
            putExtra("atws.optionswizard.leg_sec_type", legSecType)
            putExtra("atws.optionswizard.symbol", symbol)
            setClass(context, TwsTortaRexWebAppActivity::class.java)
        }
    }

    /**
     * Config items are shown only when feedback is allowed.
     */
    override fun configItemsPresent(): Boolean {
        return allowFeedback()
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_option_wizard
    }

    /**
     * Requests the top-level subscription and show-all fields together.
     */
    override fun optionChainFlags() = IntFlags(MarketDataField.TOP_LEVEL_SUBSCRIPTION, MarketDataField.SHOW_ALL)

    override fun optionChainIntent(record: Record): Intent =
        NavigationHub.getAccountInfo().createOptionsViewIntent(context, OptionsUtils.OptionsParams.prepareParamsRegularMode(record, true))

    /**
     * Throws if twsToolbar is still null when this is called.
     */
    override fun toolbarHolder(): TortaRexWebAppActivity.ToolbarHolder = TwsToolbarHolder(twsToolbar!!, context)

    class TwsToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : TortaRexWebAppActivity.ToolbarHolder(twsToolbar, context) {
        // Overrides the holder's text colour attribute with secondary_text_header.
        override val textColorAttr: Int
            get() = R.attr.secondary_text_header
    }
}
