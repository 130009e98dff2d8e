/*
 * Shows a performance web app for one contract, fed by a PERF web-driven command sent through the
 * ConnectionController. The subscription builds a PerformanceRequest from the record's conidEx and
 * its current performance type. startCommand registers a new command and cancelRequest unsets that
 * same instance. Incoming JSON is cut down to its "P" object before the web app sees it.
 * Market-data updates derive the performance type from the record's position and push a quantity
 * message to a ready web app when the type changes.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import control.MktDataChangesSet
import control.ConnectionController
import control.Record
import org.json.JSONException
import org.json.JSONObject
import app.webapp.performance.PerformanceRequest
import app.webapp.performance.QuantityMessages
import portfolio.PositionUtils
import melneno.CustomDataFiller
import melneno.RestWebAppType
import melneno.WebAppType
import melneno.WebDrivenCommand

class ContractDetails4PerformanceSectionFragment : ContractDetails4BaseWebappFragment<ContractDetails4PerformanceSectionFragment.PerformanceSectionSubscription>() {

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                            sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, flag: Boolean): PerformanceSectionSubscription =
            PerformanceSectionSubscription(key, sectionDescriptor, record, fragLogic, flag)

    override fun loggerName() = "ContractDetails4PerformanceSectionFragment"

    override fun notifyRefresh() = true

    /**
     * Unlike the options section, this goes through fragmentLogic(), which throws if the logic is
     * missing.
     */
    override fun onDestroy() {
        fragmentLogic().releaseHost()
        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        fragmentLogic().unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    override fun onTabRefresh() {
        getSubscription()?.let {
            if (it.isRefreshAllowed()) {
                it.refreshData(false)
            }
        }
    }

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        val str = record.position()
        getSubscription()?.let {
            // Defaults to 1 when the position string is rejected by PositionUtils.isNonZero or is
            // not an integer. For example "5" gives 5, "-3" gives -3, and "2.5" fails toInt and
            // stays 1.
            var position = 1
            if (PositionUtils.isNonZero(str)) {
                try {
                    position = str!!.toInt()
                } catch (e: NumberFormatException) {
                }
            }
            it.setPerformanceType(position)
        }
    }

    override fun webappType() = WebAppType.IServer

    class PerformanceSectionSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record,
                                         fragLogic: ContractDetails4SectionFragLogic, flag: Boolean)
        : ContractDetails4BaseWebappFragment.Subscription(key, sectionDescriptor, record, fragLogic, flag) {

        var command: WebDrivenCommand? = null
        /**
         * Starts at 1, matching the default used in updateFromRecordUi. It feeds the initial
         * request and is compared against to detect changes.
         */
        private var performanceType = 1

        override fun allowMktDataHandling(): Boolean {
            return true
        }

        public override fun cancelRequest() {
            // Removes the command stored by startCommand before the base cancellation runs.
            ConnectionController.getInstance().unsetCommand(command)
            onCommandStopped()
            super.cancelRequest()
        }

        override fun commandType() = WebDrivenCommand.Type.PERF

        override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppLoader(this, RestWebAppType.PERFORMANCE_DETAILS)

        override fun createWebAppRequest(): CustomDataFiller = PerformanceRequest(record.conidEx(), performanceType)

        /**
         * Returns the "P" object as a string only when it has at least one key. A missing "P" or
         * malformed JSON is logged and yields null. With extended logging on, a missing "T" also
         * throws and yields null.
         */
        override fun preProcessReceivedData(incomingData: JSONObject): String? {
            try {
                val jPerformance = incomingData.getJSONObject("P")
                if (logger().extLogEnabled()) {
                    val type = incomingData.getString("T")
                    logger().log(".preProcessReceivedData type: $type data: $incomingData")
                }
                if (jPerformance.length() > 0) {
                    return jPerformance.toString()
                }
            } catch (e: JSONException) {
                logger().err(".preProcessReceivedData JSON processing error: ${e.message}")
            }
            return null
        }

        override fun refreshContent() = loadContent()

        fun setPerformanceType(type: Int) {
            // A message goes out only for a real change to a web app that is ready. The stored
            // type updates regardless, so a later request built by createWebAppRequest uses it.
            if (type != performanceType && isWebAppReady()) {
                sendToWebApp(QuantityMessages.quantityMessage(type))
            }
            performanceType = type
        }

        override fun startCommand() {
            super.startCommand()
            // Cleared before the new command starts, so data from the previous command does not
            // count for this one.
            dataReceived.set(false)
            prepareCommand()
            val command = WebDrivenCommand(commandId(), commandCallback(), commandType().type())
            ConnectionController.getInstance().setCommand(command)
            // Kept so cancelRequest can unset exactly the command registered here.
            this.command = command
            onCommandStarted()
        }
    }
}
