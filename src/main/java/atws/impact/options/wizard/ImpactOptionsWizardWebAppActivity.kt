/*
 * Concrete options-wizard activity that fills in the hooks its abstract TortaRex parent needs. It
 * supplies a toolbar holder that colours the symbol with impact_fg_light, an options-edit intent
 * used when the wizard has no link, and OPTION_CHAIN market data flags. Its companion builds the
 * launch intent carrying the conid/exchange extra.
 */
package atws.impact.options.wizard

import android.content.Context
import android.content.Intent

import atws.app.R
import atws.shared.options.OptionsUtils
import atws.shared.ui.TwsToolbar

import app.marketdata.IntFlags
import app.marketdata.MarketDataField

import app.navigation.NavigationHub

import control.Record

class ImpactOptionsWizardWebAppActivity : TortaRexWebAppActivity() {

    class ImpactToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : ToolbarHolder(twsToolbar, context) {
        override val textColorAttr: Int
            get() = R.attr.impact_fg_light

    }

    override fun debounceActivityIntents(): Boolean = true

    override fun customTitleLayoutId(): Int = R.layout.window_title_impact_option_wizard

    override fun toolbarHolder(): ToolbarHolder {
        // This is called from TortaRexWebAppActivity.onCreateGuarded after its super call, so the
        // toolbar must exist by then or the !! throws.
        return ImpactToolbarHolder(twsToolbar!!, context)
    }

    override fun optionChainIntent(record: Record): Intent? {
        return NavigationHub.getAccountInfo().createOptionsEditIntent(
            context,
            OptionsUtils.ComboWebAppStartParamsWithFlag.ofRecord(record, false)
        )
    }

    override fun optionChainFlags(): IntFlags {
        return IntFlags(MarketDataField.OPTION_CHAIN)
    }

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, conidExchange: String?): Intent {
            return createIntent(context, conidExchange)
        }
        fun createIntent(context: Context, conidExchange: String?): Intent {
            return Intent().apply {
                // This key is the one ImpactOptionsWizardWebAppFragment.createSubscription reads,
                // because createFragment passes the intent extras on as the fragment arguments.
                putExtra("atws.activity.conidExchange", conidExchange)
                setClass(context, ImpactOptionsWizardWebAppActivity::class.java)
            }
        }
    }

}
