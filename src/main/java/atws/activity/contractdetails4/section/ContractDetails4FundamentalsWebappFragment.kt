/*
 * Shows the fundamentals widgets of a contract-details section in a web app. The fragment creates
 * a FundamentalsWebappSubscription, whose FundamentalsUrlLogic builds the URL from the base URL,
 * the current account, a conid resolved from the record and a "widgets" parameter built from the
 * section ids. While subscribed, it listens on the local broadcast manager for
 * "SECTIONS_EDITOR_CLOSED". It reloads when the broadcast names this section's server code name
 * and the tab check passes. onSubscribe registers that receiver and onUnsubscribe removes it, so
 * the two must stay paired. Tools opened from the page get a title built from the record's
 * contract fields.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.contractdetails4.ContractDetails4SectionUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import control.Record
import app.contracts.SymbolInfo
import ssoserver.RestWebAppSsoParamsMgr
import text.StringUtils
import utils.UrlParams

/**
 * Fundamentals webapp sub-fragment.
 * Main responsibility is to reload content when the sections editor gets closed.
 */
abstract class ContractDetails4FundamentalsWebappFragment :
    ContractDetails4BaseWebappFragment<ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription>() {

    override fun createSubscriptionInstance(
            key: BaseSubscription.SubscriptionKey,
            fragLogic: ContractDetails4SectionFragLogic,
            sectionDescriptor: ContractDetails4SectionDescriptor,
            record: Record,
            isCurrentTab: Boolean
    ): FundamentalsWebappSubscription {
        return FundamentalsWebappSubscription(key, sectionDescriptor, record, fragLogic, isCurrentTab)
    }

    /**
     * The URL logic below puts the current account into the URL, which is why account changes are
     * handled.
     */
    override fun supportsAccountChange() = true

    open class FundamentalsWebappSubscription(
            key: BaseSubscription.SubscriptionKey,
            sectionDescriptor: ContractDetails4SectionDescriptor,
            record: Record,
            fragLogic: ContractDetails4SectionFragLogic,
            isChartOnly: Boolean
    ) : ContractDetails4BaseWebappFragment.Subscription(key, sectionDescriptor, record, fragLogic, isChartOnly) {

        /**
         * Read once, when the subscription is built, and used only to filter editor-closed
         * broadcasts.
         */
        private val serverCodeName: String = fragLogic.getSectionDescriptor().iServerCodeName()

        //Updates view when user edits section list in section editor.
        private val sectionsListChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent is ignored. For example, a broadcast whose
                // "atws.contractdetails4.sectionId" extra equals serverCodeName triggers a reload,
                // but only while isCurrentTabMutable() is true; any other id is ignored.
                if (intent != null && isCurrentTabMutable() &&
                        StringUtils.equals(intent.getStringExtra("atws.contractdetails4.sectionId"), serverCodeName)) {
                    reload()
                }
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic = FundamentalsUrlLogic()

        fun registerSectionsListReceiver() {
            // Registration uses the application context, so it does not depend on a particular
            // activity.
            LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext).registerReceiver(
                    sectionsListChangedReceiver, IntentFilter("SECTIONS_EDITOR_CLOSED")
            )
        }

        override fun createMobileTool(list: List<*>, title: String) = FundamentalsWebDrivenSubscription(title, list)

        fun unregisterSectionsListReceiver() {
            LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext).unregisterReceiver(sectionsListChangedReceiver)
        }

        override fun onSubscribe() {
            super.onSubscribe()
            // The receiver is added only after the base subscribe logic has run.
            registerSectionsListReceiver()
        }

        override fun loggerName() = "FundamentalsWebappSubscription"

        override fun onUnsubscribe() {
            // The receiver is removed before the base unsubscribe logic, mirroring the order in
            // onSubscribe.
            unregisterSectionsListReceiver()
            super.onUnsubscribe()
        }

        open inner class FundamentalsUrlLogic : ContractDetailsUrlLogic(initData, this@FundamentalsWebappSubscription) {

            override fun account() = currentAccount()

            /**
             * URL parameters are appended to the composed URL instead of being injected some other
             * way.
             */
            override fun urlParamInjectMethod() = RestWebAppUrlLogic.UrlParamInjectMethod.APPEND

            override fun useAccount(): Boolean = true

            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                // The base URL is composed first, then "widgets" is added with the ids that
                // joinSectionIds builds from the record and this section's server code name.
                return UrlParams.appendParam(
                        super.composeURL(holder),
                        "widgets",
                        ContractDetails4SectionUtils.joinSectionIds(
                                this@FundamentalsWebappSubscription.getRecord(),
                                this@FundamentalsWebappSubscription.getSectionDescriptor().iServerCodeName()
                        )
                )
            }

            /**
             * The inherited conid is passed along with the record and the market-data flag, and
             * resolveConid picks the value used in the URL.
             */
            override fun conid() = ContractDetailsActUtils.resolveConid(
                    this@FundamentalsWebappSubscription.logger(),
                    this@FundamentalsWebappSubscription.getRecord(),
                    super.conid(),
                    this@FundamentalsWebappSubscription.isMktDataEnabled()
            )
        }

        inner class FundamentalsWebDrivenSubscription(
                resource: String,
                providerStackHandlers: List<*>
        ) : WebAppTool(resource, providerStackHandlers) {

            override fun getTitle(): String {
                // The title is built from the contract fields (symbol, type, expiry, strike,
                // right, multiplier, exchange) and leaves out the display suffix.
                return SymbolInfo.buildDisplayTextWithoutSuffix(getRecord().symbol(), getRecord().secType(), getRecord().expiry(),
                        getRecord().strike(), getRecord().right(), getRecord().multiplier(), getRecord().exchange()).toString()
            }

            /**
             * This tool has no record of its own; it uses the enclosing subscription's record.
             */
            override fun getRecord(): Record {
                return this@FundamentalsWebappSubscription.getRecord()
            }
        }
    }
}
