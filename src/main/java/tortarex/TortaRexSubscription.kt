/*
 * Drives the option-wizard web app and connects it to live market data. Callers set conid, symbol
 * and secType first. These values end up in the load URL, in the command payload, and in the
 * record created at bind. loadWebApp replaces any previous URL loader and hands a new command to
 * ConnectionController. Payloads from the web app pass through processPayload, and "prompt"
 * actions go on to onPromptData. Error code 300 arms a pending listener that opens the option
 * chain once the record updates. unbind detaches both listeners.
 */
package tortarex

import atws.activity.base.SectionFragment
import atws.activity.melneno.CexWebDrivenPayload
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic.UrlLogicCallback
import atws.impact.options.wizard.TortaRexWebAppActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import control.ConnectionController
import control.ListenableSource
import control.Record
import records.OrderTypeSupplier
import ssoserver.RestWebAppSsoParamsMgr.SsoParams
import text.StringUtils
import utils.Logger2
import utils.UrlParams
import melneno.CustomDataFiller
import melneno.RestWebAppType
import melneno.WebDrivenCommand
import org.json.JSONException
import org.json.JSONObject

class TortaRexSubscription(key: SubscriptionKey) : WebDrivenSubscription(key) {

    /**
     * Created in bind from conid; both recordListener and pendingListener attach to it.
     */
    private var record: Record? = null
    /**
     * Holds at most one listener, because reportError removes the old one before it stores a new
     * one.
     */
    private var pendingListener: ListenableSource? = null

    private var secType: String? = null
    private var symbol: String? = null
    private var conid: String? = null
    private var command: WebDrivenCommand? = null
    private var webAppUrlLogic: RestWebAppUrlLogic? = null

    /**
     * When the activity is gone or of another type, the cast yields null and the update is
     * skipped.
     */
    private val recordListener: OrderTypeSupplier = OrderTypeSupplier(
        { r -> (activity() as TortaRexWebAppActivity?)?.updateFromRecordUi(r) },
        IntFlags(
            MarketDataField.FIELD_ASK_PRICE,
            MarketDataField.FIELD_LAST_EXCHANGE,
            MarketDataField.FIELD_LAST_EXCHANGE_TIMESTAMP
        )
    )

    override fun survivalLevel(): BaseSubscription.SurvivalLevel {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }

    override fun webAppUrl(): String? {
        // Returns null; the URL is built by TortaRexWebApp.composeURL instead.
        return null
    }

    public override fun loadWebApp() {
        // The loaded flag is reset first, and the old loader is destroyed before the new one
        // replaces it, so only the latest loader stays referenced.
        webAppLoaded.set(false)
        if (webAppUrlLogic != null) {
            webAppUrlLogic!!.destroy()
        }
        val webApp = TortaRexWebApp(this)
        webApp.load()
        webAppUrlLogic = webApp

        // prepareForLoad runs before the command is built from webAppId, commandData and the
        // OPTION_WIZARD type.
        prepareForLoad()
        val command = WebDrivenCommand(webAppId(), commandData(), commandType().type())
        ConnectionController.getInstance().setCommand(command)
        this.command = command
    }

    override fun commandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.OPTION_WIZARD
    }

    override fun customDataFiller(): CustomDataFiller {
        val ps = payloadName()
        // conid is captured when this filler is created, but secType and symbol are read only when
        // fill runs.
        return object : CexWebDrivenPayload(ps, null, conid) {
            override fun fill(payload: JSONObject) {
                super.fill(payload)
                // Both values must be non-empty; with secType set and symbol empty, the payload
                // gets no "OW" entry.
                if (StringUtils.isNotEmpty(
                        secType
                    ) && StringUtils.isNotEmpty(
                        symbol
                    )
                ) {
                    payload.put(
                        "OW",
                        JSONObject().put("STY", secType).put("SMB", symbol)
                    )
                }
            }
        }
    }

    public override fun bind(frag: SectionFragment) {
        super.bind(frag)
        // No record is created when conid is still null at bind, so setConid must come before bind
        // for live updates.
        if (conid != null) {
            record = ConnectionController.getInstance().createRecordForConid(conid)
            record?.addListener(recordListener)
        }
    }

    public override fun unbind(frag: SectionFragment) {
        super.unbind(frag)
        if (record != null) {
            record!!.removeListener(recordListener)
        }
        // If record is null the pending listener is just dropped, since it was never attached.
        if (pendingListener != null) {
            record?.removeListener(pendingListener!!)
            pendingListener = null
        }
    }

    override fun processMessage(rawMessage: JSONObject, webId: String?): String? {
        return super.processMessage(rawMessage, webId)
    }

    override fun processPayload(jsonObject: JSONObject): String? {
        try {
            // "P" is read as an object; a missing "P" or "action" throws JSONException, which is
            // logged, and null is returned.
            val jsonArray = jsonObject.getJSONObject("P")

            val action = jsonArray.getString("action")
            // A prompt yields null once it is handled; any other action returns the "P" object
            // serialized as a string.
            return if (StringUtils.isEqual(action, "prompt")) {
                handlePromptData(jsonArray)
            } else {
                jsonArray.toString()
            }
        } catch (e: JSONException) {
            Logger2.log(e.message, true)
        }

        return null
    }

    /**
     * Runs the web app's exit request ({"exit": true, ...}) once the user confirmed it in the wizard's
     * exit dialog: the wizard screen closes.
     */
    fun performExitAction(exitAction: JSONObject?) {
        activity()?.finish()
    }

    fun setConid(conid: String?) {
        this.conid = conid
    }

    fun setSymbol(symbol: String?) {
        this.symbol = symbol
    }

    fun setSecType(secType: String?) {
        this.secType = secType
    }

    private fun handlePromptData(jsonArray: JSONObject): String? {
        try {
            // A missing "data" is only logged; the result is null either way.
            onPromptData(jsonArray.getJSONObject("data"))
        } catch (e: JSONException) {
            logger().log(e.message, true)
        }
        return null
    }

    inner class TortaRexWebApp(webappProvider: UrlLogicCallback) :
        RestWebAppLoader(webappProvider, RestWebAppType.OPTION_WIZARD) {

        override fun composeURL(holder: SsoParams): StringBuilder {
            val builder = super.composeURL(holder)

            // Uses the same non-empty rule as the payload, so the URL carries either both leg
            // parameters or neither.
            if (StringUtils.isNotEmpty(
                    secType
                ) && StringUtils.isNotEmpty(
                    symbol
                )
            ) {
                UrlParams.appendParam(builder, "legSecType", secType)
                UrlParams.appendParam(builder, "symbol", symbol)
            }

            return builder
        }

        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val params = super.prepareInitData(initData)
            val url = params.getUrl()
            // make sure the URL ends up with a hash route
            if (!url!!.contains("#/")) {
                params.setUrl(url + "#/")
            }

            return params
        }

        override fun reportError(errorCode: Int, message: String?) {
            super.reportError(errorCode, message)

            // on error code 300 the option chain screen is opened once the record arrives
            if (errorCode == 300) {
                // Throws IllegalStateException when no activity is attached, before any listener
                // is touched.
                checkNotNull(this@TortaRexSubscription.activity())
                pendingListener?.let { record?.removeListener(it) }
                // The fields come from the activity's optionChainFlags, so the listener fires on
                // the data that screen needs.
                pendingListener = OrderTypeSupplier(
                    this::openOptionChainForRecord,
                    (this@TortaRexSubscription.activity() as TortaRexWebAppActivity?)!!.optionChainFlags()
                )
                // Without a record the listener is stored but never attached; unbind still clears
                // it.
                if (record != null) {
                    record!!.addListener(pendingListener!!)
                }
            }
        }

        private fun openOptionChainForRecord(rec: Record) {
            val activity =
                this@TortaRexSubscription.activity() as TortaRexWebAppActivity?
            activity?.openOptionChainActivityDueToMissingLink(rec)
        }
    }

    companion object
}
