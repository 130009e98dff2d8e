/*
 * Fragment that hosts the options wizard web app as an IServer web app. Its TortaRexSubscription
 * is seeded from the fragment arguments (conid/exchange, leg sec type, symbol), which the activity
 * copies from its launch intent. It also handles dialog 196, an exit confirmation. Both its
 * creation and its preparation read the exit action JSON from the dialog args. On confirm, they
 * hand the parsed action to the current subscription.
 */
package atws.impact.options.wizard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import atws.activity.melneno.WebDrivenFragment
import atws.shared.activity.base.BaseSubscription

import webapp.ExitActionChecker

import tortarex.TortaRexSubscription

import melneno.WebAppType

class ImpactOptionsWizardWebAppFragment : WebDrivenFragment<TortaRexSubscription>() {

    override fun loggerName(): String = "ImpactOptionsWizardWebAppFragment"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // This keeps the same fragment instance when the activity is re-created for a
        // configuration change.
        retainInstance = true

    }

    override fun webappType(): WebAppType {
        return WebAppType.IServer
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): TortaRexSubscription {
        return TortaRexSubscription(key).also {
            // requireArguments throws if no arguments were set; an absent key gives null to the
            // matching setter.
            it.setConid(requireArguments().getString("atws.activity.conidExchange"))
            it.setSecType(requireArguments().getString("atws.optionswizard.leg_sec_type"))
            it.setSymbol(requireArguments().getString("atws.optionswizard.symbol"))
        }
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, dialogArgs: Bundle?): Boolean {
        return if (dialogId == 196) {
            val exitAction = dialogArgs?.getString("WEB_APP_BACK_ACTION_JSON")
            // The subscription is looked up only when the callback runs, and nothing happens if
            // there is none at that time.
            val callback = Runnable {
                getSubscription()?.performExitAction(ExitActionChecker.parseExitAction(exitAction))
            }
            ExitActionChecker.prepareDialog(dialog as AlertDialog, callback, exitAction)
        } else super.onPrepareDialog(dialogId, dialog, dialogArgs)
    }

    override fun onCreateDialog(dialogId: Int, dialogArgs: Bundle?, activity: Activity): Dialog? {
        return if (dialogId == 196) {
            val exitAction = dialogArgs?.getString("WEB_APP_BACK_ACTION_JSON")
            val callback = Runnable {
                getSubscription()?.performExitAction(ExitActionChecker.parseExitAction(exitAction))
            }
            ExitActionChecker.createDialog(activity, callback, exitAction)
        } else super.onCreateDialog(dialogId, dialogArgs, activity)
    }
}
